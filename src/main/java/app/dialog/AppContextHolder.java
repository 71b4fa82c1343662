/*
 * Holds the single CdsMessageWorker, created when the class loads and shared by all callers.
 */
package app.dialog;

public abstract class AppContextHolder {

    public static final CdsMessageWorker worker = new CdsMessageWorker();
}
