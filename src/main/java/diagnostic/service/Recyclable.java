/*
 * Functional interface for objects that can be handed back through recycle.
 */
package diagnostic.service;

@FunctionalInterface
public interface Recyclable {
    void recycle();
}
