/*
 * Holds one shared ThreadWaiter, created when the class loads.
 */
package com.draronex.diagnostic.framework;

public abstract class WaitHolder {

    public static final ThreadWaiter waiter = new ThreadWaiter();
}
