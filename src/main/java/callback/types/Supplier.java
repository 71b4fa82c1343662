package callback.types;

/**
 * Kotlin-compatible supplier whose get takes no arguments and returns an Object.
 */
public interface Supplier extends kotlin.Function<Object> {
    Object get();
}
