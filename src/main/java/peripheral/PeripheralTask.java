package peripheral;

/**
 * A peripheral link's task. BackgroundTask kind 9 runs its update() later, and only while the
 * link is still in state 513 (connected).
 */
public abstract class PeripheralTask {
    public volatile int state;

    /** The step that runs once the link is connected. */
    public abstract void update();
}
