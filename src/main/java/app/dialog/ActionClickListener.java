/*
 * Turns a click into one of four actions picked by the index given at construction. The host
 * object must be the type that index expects: 0 a DataStreamActivity, 1 a PolicyDialogHelper, 2 a
 * Dialog, anything else a MainActivity. A mismatch fails with a ClassCastException on click.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;

import com.peldatix.MainActivity;
import com.peldatix.PolicyDialogHelper;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;

public final class ActionClickListener implements View.OnClickListener {
    public final int action;
    public final Object host;

    public ActionClickListener(Object target, int index) {
        this.action = index;
        this.host = target;
    }
    @Override
    public final void onClick(View v) {
        Object host = this.host;
        switch (action) {
            case 0:
                // The raw request goes out first; markActivityDestroyed then flags the activity as
                // stopped and clears the pending-send flag.
                String serial = DataStreamActivity.currentSerial;
                ((DataStreamActivity) host).appCore.diagnosisRunner.sendRequestRaw(4, 1, null);

                ActivityState.markActivityDestroyed();
                break;


            case 1:
                Handler handler = ((PolicyDialogHelper) host).appState;
                // The message with what 3 reaches the helper's handler half a second after the
                // click.
                handler.sendMessageDelayed(handler.obtainMessage(3), 500L);
                break;
            case 2:
                ((Dialog) host).dismiss();
                break;

            default:
                MainActivity.onExitClicked((MainActivity) host, v);
        }
    }
}
