package app.plugin;

/**
 * What the session query of a ServiceWorker hands to its listeners when it has run.
 */
public final class ServiceResultHolder {
}
