package callback.types;

/**
 * Kotlin-compatible callback whose invoke takes two Object arguments and returns an Object.
 */
public interface BiFunction extends kotlin.Function<Object> {
    Object invoke(Object first, Object second);
}
