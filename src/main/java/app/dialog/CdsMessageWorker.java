/*
 * Background loop that drains a shared message queue for the current DataStreamActivity. CDS
 * messages have their item text unescaped and per-channel min/max ranges updated in the activity's
 * pageHistory map, then go to the UI thread as a DispatchTask. Other messages are posted with
 * DispatchTask code 2. The loop runs until workerThread is null or the thread is interrupted.
 */
package app.dialog;

import android.text.TextUtils;
import android.util.Log;

import app.cds.DataStreamFragment;
import app.cds.DataStreamListFragment;
import app.comm.channel.DispatchTask;
import app.stats.ChannelStats;
import R.StringHelper;

import com.draronex.appcore.diagnosis.CdsProcessor2;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

// Worker Runnable
public final class CdsMessageWorker implements Runnable {
    public CdsProcessor2 dialog;
    /**
     * Filled by producers on other threads; the concurrent queue lets them add while this loop
     * polls.
     */
    public final ConcurrentLinkedQueue pendingMessages = new ConcurrentLinkedQueue();
    public DataStreamActivity activity;
    /**
     * Clearing this field, or interrupting the thread, ends the loop.
     */
    public Thread workerThread = null;

    @Override
    public void run() {
        while (true) {
            Thread thread = this.workerThread;
            // Thread.interrupted() consumes the flag, which TaskRunnable waits for before it
            // releases the worker.
            if (thread == null || Thread.interrupted()) {
                break;
            }
            // poll returns null when the queue is empty; the loop then does nothing and checks
            // again.
            Serializable rawMessage = (Serializable) this.pendingMessages.poll();
            DataStreamActivity activity = this.activity;
            if (activity != null && rawMessage != null) {
                if (rawMessage instanceof CDSMessage) {
                    // Set by ActivityState.markActivityDestroyed, so messages queued after a stop
                    // are dropped.
                    if (activity.stopped) {
                        Log.d("DataStreamActivity", ">>>>>>>>DataStreamActivity is Destroy,Undo Send!!!");
                    } else {
                        CDSMessage msg = (CDSMessage) rawMessage;
                        Object pageFragment = activity.currentPage;
                        // In show mode on a stream page, each item label goes into selectedItems:
                        // the bare name when the unit is empty, otherwise the name followed by
                        // text built from "(", the unit and ")".
                        if (pageFragment instanceof DataStreamFragment || pageFragment instanceof DataStreamListFragment) {
                            if (msg.showMode) {
                                for (CDSMessage.CDSItem item : msg.items) {
                                    String labelWithUnit = item.name + (!TextUtils.isEmpty(item.unit) ? StringHelper.appendStringString(new StringBuilder("("), item.unit, ")") : "");

                                    activity.selectedItems.add(labelWithUnit);
                                }
                            }
                        }

                        for (CDSMessage.CDSItem item : msg.items) {

                            // Turns literal backslash-n and backslash-t sequences into real
                            // newline and tab characters.
                            if (!TextUtils.isEmpty(item.value) &&
                                (item.value.contains("\\n") || item.value.contains("\\t"))) {
                                item.value = item.value.replace("\\n", "\n");
                                item.value = item.value.replace("\\t", "\t");
                            }

                            // Names also lose their quotes. The escaped form is removed before
                            // bare quotes so the backslash goes too: A\"B becomes AB.
                            if (!TextUtils.isEmpty(item.name) &&
                                (item.name.contains("\"") || item.name.contains("\\n") || item.name.contains("\\t"))) {
                                item.name = item.name.replace("\\n", "\n");
                                item.name = item.name.replace("\\t", "\t");
                                item.name = item.name.replace("\\\"", "");
                                item.name = item.name.replace("\"", "");
                            }

                            // Range statistics are keyed by item.hexid. A stats object already in
                            // the map is changed in place, so only a new object needs the put
                            // below.
                            HashMap statsMap = activity.pageHistory;
                            ChannelStats stats = (ChannelStats) statsMap.get(item.hexid);
                            boolean changed = false;
                            if (stats == null) {
                                stats = new ChannelStats();
                                changed = true;
                            }

                            stats.pgId = item.pgId;


                            // Example: first value 5 sets min and max to 5; then 3 lowers min to 3
                            // and max stays 5; then 9 raises max to 9. A value that does not parse
                            // as a float leaves the range as it is.
                            range:
                            {
                                try {
                                    float parsedValue = Float.parseFloat(item.value);
                                    if (parsedValue < stats.minValue || !stats.hasMin) {
                                        stats.minValue = parsedValue;
                                        stats.hasMin = true;
                                        changed = true;
                                    }

                                    // Leaves max alone unless the value exceeds it or no max
                                    // exists yet.
                                    if (!(parsedValue > stats.maxValue) && stats.hasMax) {
                                        break range;
                                    }

                                    stats.maxValue = parsedValue;
                                    stats.hasMax = true;
                                    changed = true;
                                } catch (Exception ex) {
                                    // non-numeric values leave the stored range untouched
                                }


                            }

                            // A new stats object is stored even when its value was non-numeric,
                            // because creating it set changed.
                            if (changed) {
                                statsMap.put(item.hexid, stats);
                            }
                        }

                        // Posted only after all items are cleaned and their stats updated.
                        activity.runOnUiThread(new DispatchTask(activity, (CDSMessage) rawMessage, msg));
                    }
                } else {
                    activity.runOnUiThread(new DispatchTask(2, activity, rawMessage));
                }
            }
        }

        Log.d(CdsMessageWorker.class.getName(), ">>>>>>>>>>>>>>>>queue quit");
    }


}
