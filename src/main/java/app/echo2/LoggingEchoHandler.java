package app.echo2;

import app.ota.ChannelReader;
import app.ota.ControlHandler;
import app.ota.DataHandler;
import app.ota.OtaUpdateTask;
import app.ota.RequestRouter;
import app.ota.RpcNotificationSender;

import android.util.Log;

/**
 * A handler that logs channel events and messages with {@link Log}.
 *
 * <ul>
 *   <li>Lifecycle events and outbound messages are logged and passed on to the task.</li>
 *   <li>Inbound messages are logged and handed to the request router's
 *       {@link RpcNotificationSender}, if one is set.</li>
 * </ul>
 */
public final class LoggingEchoHandler implements DataHandler, ControlHandler {

    @Override
    public final void attach(OtaUpdateTask task) {
        Log.i("VCIEchoHandler", "channel closed.");
        task.registerListener();
    }

    @Override
    public final void detach(OtaUpdateTask task) {
        Log.i("VCIEchoHandler", "channel opened.");
        task.unregisterListener();
    }

    /**
     * Logs the write and passes the message to {@link OtaUpdateTask#writeOutbound(Object)}.
     *
     * @param task    the task responsible for outbound operations
     * @param message the message to be written
     */
    @Override
    public final void onControl(OtaUpdateTask task, Object message) {
        Log.i("VCIEchoHandler", "write a message");
        task.writeOutbound(message);
    }

    /**
     * Logs the reception of a message and sends it through the session of the
     * request router reached from the task's owner. Exceptions thrown while sending
     * are printed to standard error.
     *
     * @param task    the task whose owner leads to the request router
     * @param message the received message
     */
    @Override
    public final void onData(OtaUpdateTask task, Object message) {
        Log.i("VCIEchoHandler", "read a message");
        // The casts require the task's owner to be a ChannelReader whose route context holds a
        // RequestRouter. Any other owner throws ClassCastException before the null checks run.
        RequestRouter router = (RequestRouter) ((ChannelReader) task.owner).routeContext.log.payload;
        // With no router or no session the message is dropped silently. Unlike PassThroughHandler,
        // nothing is passed back to the task.
        if (router != null) {
            RpcNotificationSender session = router.session;
            if (session != null) {
                try {
                    session.sendBuffer(message);
                    return;
                } catch (Exception e) {
                    // A failure in sendBuffer is printed and swallowed, so the caller never sees
                    // it and the message is not retried.
                    e.printStackTrace();
                }
            }
        }
    }
}
