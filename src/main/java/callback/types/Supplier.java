package callback.types;

public interface Supplier extends N1.b{
    /**
     * Produces a value on demand and takes no argument.
     */
    Object get();
}
