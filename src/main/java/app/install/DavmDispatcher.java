package app.install;

/**
 * Install helper of PackageInstaller, made by the install worker (BackgroundTask) before the
 * first install of a queue run.
 */
public final class DavmDispatcher {
    public boolean initialized;

    public final void init() {
        this.initialized = true;
    }
}
