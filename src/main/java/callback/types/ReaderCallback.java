package callback.types;

/**
 * Marker callback type extending kotlin.Function, with no methods of its own.
 */
public interface ReaderCallback extends kotlin.Function<Object> {
}
