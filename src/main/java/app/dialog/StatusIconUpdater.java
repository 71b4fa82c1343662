/*
 * Runnable that applies a status code. Kind 0 updates the DataStreamActivity status icon and, when
 * a paused state clears, shows a stop-record dialog. Any other kind passes the status to
 * DiagnosticApplicationPlugin.executeAsync.
 */
package app.dialog;

import com.peldatix.R;
import android.view.View;

import com.peldatix.DiagnosticApplicationPlugin;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.diagnostic.framework.DeviceCompat;

public final class StatusIconUpdater implements Runnable {
    public final int kind;
    public final Object target;
    public final int status;

    /**
     * Note the argument order: status comes first, then kind.
     */
    public StatusIconUpdater(int status, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.status = status;
    }
    @Override
    public final void run() {
        int st = status;
        Object target = this.target;
        switch (kind) {
            case 0:
                String serial = DataStreamActivity.currentSerial;
                DataStreamActivity activity = (DataStreamActivity) target;
                // On a VCI device the icon is hidden and the status is not applied to the activity
                // at all.
                if (DeviceCompat.isVciDevice(activity)) {
                    activity.statusIcon.setVisibility(View.GONE);
                } else {
                    activity.statusIcon.setVisibility(View.VISIBLE);
                    // Statuses 1, 2 and 3 each set their own icon, mark the activity paused and
                    // store the status in commandCount for the later dialog text.
                    if (st == 2) {
                        activity.paused = true;
                        activity.statusIcon.setImageResource(R.drawable.icon_canned);
                        activity.commandCount = st;
                    } else if (st == 1) {
                        activity.statusIcon.setImageResource(R.drawable.icon_allow);
                        activity.paused = true;
                        activity.commandCount = st;
                    } else if (st == 3) {
                        activity.statusIcon.setImageResource(R.drawable.icon_honey_council_opened);
                        activity.paused = true;
                        activity.commandCount = st;
                    } else {
                        activity.statusIcon.setImageResource(R.drawable.icon_connected);
                        // The dialog appears only once per pause, because paused is cleared after
                        // showing it. A pause from status 1 gives the i_stop_output_message_report
                        // text; a pause from 2 or 3 gives i_output_stop_message_report. OK runs
                        // CloseClickListener.
                        if (activity.paused) {
                            ActivityState.mainActivityShown = true;
                            MessageDialog dialog = new MessageDialog();
                            dialog.setMessage(activity.getResources().getString(activity.commandCount == 1 ? R.string.i_stop_output_message_report : R.string.i_output_stop_message_report));
                            dialog.titleText = activity.getResources().getString(R.string.i_data_stream_stop_record);
                            dialog.okListener = (new CloseClickListener());
                            dialog.show(activity);
                            activity.paused = false;
                        }
                    }
                }
                break;
            default:
                DiagnosticApplicationPlugin.executeAsync((DiagnosticApplicationPlugin) target, st);
        }
    }
}
