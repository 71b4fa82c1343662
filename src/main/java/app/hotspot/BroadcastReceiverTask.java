package app.hotspot;

/**
 * Watches the Bluetooth adapter for its owner. The BroadcastDispatcher of kind 0 that holds it
 * asks isEnabled() when the adapter turns off; while this watcher is enabled, BackgroundTask kind
 * 1 runs dispatch() on a new thread, which hands the event to the owner's action.
 */
public final class BroadcastReceiverTask {
    public final Runnable action;
    public volatile boolean enabled;

    public BroadcastReceiverTask(Runnable action) {
        this.action = action;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void dispatch() {
        Runnable action = this.action;
        if (action != null) {
            action.run();
        }
    }
}
