/*
 * Click handler that leaves the CSV trace screen. It calls DataStreamActivity.launch, sets the
 * static DataStreamActivity.currentSerial to an empty string, and then finishes the activity it
 * was built with.
 */
package app.csvview;

import android.view.View;

import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.appcore.recyclerview.csv.CSVDataTraceActivity;

public final class ClearAndFinishListener implements View.OnClickListener {
    public final CSVDataTraceActivity activity;

    public ClearAndFinishListener(CSVDataTraceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        DataStreamActivity.launch();
        DataStreamActivity.currentSerial = "";
        activity.finish();
    }
}
