package app.echo2;

import app.ota.ControlHandler;
import app.ota.DataHandler;
import app.ota.OtaUpdateTask;

/**
 * A handler that passes every event on to the task without additional processing.
 */
public final class PassThroughHandler implements DataHandler, ControlHandler {

    /**
     * Forwards the event to the given task.
     *
     * @param task the task to forward to
     */
    @Override
    public final void attach(OtaUpdateTask task) {
        // Registering is the only work done on attach. No state is kept here, so one instance can
        // serve any number of tasks.
        task.registerListener();
    }

    /**
     * Forwards the event to the given task.
     *
     * @param task the task to forward to
     */
    @Override
    public final void detach(OtaUpdateTask task) {
        task.unregisterListener();
    }

    /**
     * Writes an outbound message through the given task.
     *
     * @param task    the task to write through
     * @param message the message object to send
     */
    @Override
    public final void onControl(OtaUpdateTask task, Object message) {
        task.writeOutbound(message);
    }

    /**
     * Passes an inbound message on to the given task unchanged.
     *
     * @param task    the task to forward to
     * @param message the message object to forward
     */
    @Override
    public final void onData(OtaUpdateTask task, Object message) {
        // Inbound data goes to dispatchMessage unchanged, while outbound writes in onControl go to
        // writeOutbound.
        task.dispatchMessage(message);
    }
}
