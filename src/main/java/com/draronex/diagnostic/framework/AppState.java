/*
 * Exposes one static StateFlags instance shared by the whole process.
 */
package com.draronex.diagnostic.framework;

public abstract class AppState {

    public static final StateFlags state = new StateFlags();
}
