package callback.types;

/**
 * Marker callback type extending kotlin.Function, adding no methods of its own.
 */
public interface NotifyCallback extends kotlin.Function<Object> {
}
