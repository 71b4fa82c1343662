package callback.types;

/**
 * Marker type over kotlin.Function; it adds no methods of its own here.
 */
public interface RequestCallback extends kotlin.Function<Object> {
}
