package callback.types;

public interface Function extends N1.b{
    /**
     * One-argument callback; both the argument and the result are untyped Objects.
     */
    Object invoke(Object param1);
}
