package callback.types;

public interface Function extends kotlin.Function<Object> {
    /**
     * Kotlin-compatible callback whose invoke takes one Object argument and returns an Object.
     */
    Object invoke(Object argument);
}
