/*
 * Ends the data-stream session by calling ActivityState.markActivityDestroyed; StatusIconUpdater
 * sets it as the OK action of its stop-record dialog.
 */
package app.dialog;

import android.view.View;

import com.draronex.appcore.recyclerview.activity.DataStreamActivity;

public final class CloseClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        String serial = DataStreamActivity.currentSerial;
        ActivityState.markActivityDestroyed();
    }
}
