/*
 * Drains one client's pending notification queue on its handler thread and delivers each
 * notification through the client's binder callback. Message 1987 drives the loop: each handled
 * message either sends one notification or schedules a retry, then posts 1987 again, until the
 * machine stops.
 */
package com.draronex.diagnostic.framework;

import android.os.Message;
import android.os.RemoteException;
import android.util.Base64;

import app.util.DeviceUtils;

public final class NotificationScheduler
        extends HandlerMachine
        implements ServiceTag {

    public DefaultSession client;

    @Override
    public final void handleMessage(Message message) {
        // Once stopped, no further 1987 is posted, so the loop ends here.
        if (!this.running.get()) return;

        DefaultSession client = this.client;
        ServiceInvokeNotification notify = (ServiceInvokeNotification) client.notificationQueue.pending.poll();

        if (notify == null) {
            // Nothing queued yet: poll again shortly.
            try {
                this.getHandler().sendEmptyMessageDelayed(1987, 10);
            } catch (Exception e) {
            }
        } else {
            try {
                String json = notify.toJson();
                String jsonToSend = json;

                // Large payloads are sent compressed and Base64-encoded.
                if (json.length() > 4096) {
                    String compressed = Base64.encodeToString(DeviceUtils.gzipCompress(json), Base64.NO_PADDING);
                    // The prefix marks the payload as gzip data in unpadded Base64; the 4096
                    // threshold counts characters, not bytes.
                    jsonToSend = "B64-ZIP:" + compressed;
                }

                IClientInterface clientInterface = client.callback;
                clientInterface.serviceNotify(jsonToSend);
                // Recycled only after a successful send; on a RemoteException the polled
                // notification is dropped without being recycled.
                notify.recycle();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            try {
                this.getHandler().sendEmptyMessage(1987);
            } catch (Exception e) {
            }
        }
    }
}
