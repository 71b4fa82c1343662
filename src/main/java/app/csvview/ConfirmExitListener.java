/*
 * Click handler for leaving the trace screen. When the activity's previewEnter flag is set, it
 * shows a confirmation dialog and leaves only through ClearAndFinishListener; otherwise it
 * finishes the activity at once.
 */
package app.csvview;

import android.view.View;

import app.dialog.ConfirmDialog;
import com.draronex.appcore.recyclerview.csv.CSVDataTraceActivity;

public final class ConfirmExitListener implements android.view.View.OnClickListener {
    public final CSVDataTraceActivity activity;

    public ConfirmExitListener(CSVDataTraceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        int mode = CSVDataTraceActivity.DEFAULT_MODE;
        if (activity.previewEnter) {
            ConfirmDialog dialog = new ConfirmDialog(activity);
            // Confirming runs ClearAndFinishListener, which also resets
            // DataStreamActivity.currentSerial before finishing.
            dialog.confirmListener = new ClearAndFinishListener(activity);
            dialog.show();
            return;
        }

        activity.finish();
    }
}
