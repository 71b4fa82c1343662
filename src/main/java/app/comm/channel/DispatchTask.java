package app.comm.channel;

import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;

import java.io.Serializable;

/**
 * Runs on the data stream screen's UI thread for CdsMessageWorker: kind 1 hands a live-data message
 * to the page on show; kind 2, a message that is no live data, closes the screen as TaskRunnable 1
 * does.
 */
public final class DispatchTask implements Runnable {
    public final int kind;
    public final DataStreamActivity activity;
    public final Serializable message;

    public DispatchTask(DataStreamActivity activity, CDSMessage raw, CDSMessage message) {
        this.kind = 1;
        this.activity = activity;
        this.message = message;
    }

    public DispatchTask(int kind, DataStreamActivity activity, Serializable message) {
        this.kind = kind;
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        if (kind == 1) {
            if (!activity.stopped && activity.currentPage != null) {
                activity.currentPage.handleMessage((CDSMessage) message);
            }
        } else {
            new TaskRunnable(activity, 1).run();
        }
    }
}
