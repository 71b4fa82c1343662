package callback.types;

/**
 * Marker type over kotlin.Function that declares no methods of its own.
 */
public interface ProgressCallback extends kotlin.Function<Object> {
}
