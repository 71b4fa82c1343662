/*
 * Kotlin-compatible callback whose invoke takes no arguments and returns an Object.
 */
package callback.types;

public interface Action extends kotlin.Function<Object> {
    Object invoke();
}
