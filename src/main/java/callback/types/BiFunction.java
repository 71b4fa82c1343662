package callback.types;

public interface BiFunction extends N1.b {
    /**
     * Two-argument callback with untyped arguments and an untyped result.
     */
    Object invoke(Object first, Object second);
}
