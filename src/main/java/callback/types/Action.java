package callback.types;

public interface Action extends N1.b{
    /**
     * Zero-argument callback; the returned Object is the call's result.
     */
    Object invoke();
}
