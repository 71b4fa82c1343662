/*
 * One adapter class serves four callback interfaces, each of which reads the same owner object as
 * a different type. Which callback may be used depends on the owner: a CdsFragment for file
 * selection, a DataStreamActivity for index changes, an EventListener for the OkHttp factory, a
 * ScanCodeActivity for scan results. Calling a callback whose type does not match the owner throws
 * a ClassCastException.
 */
package app.dialog;

import com.peldatix.R;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.result.ActivityResultCallback;

import app.cds.CdsFragment;
import app.chart.config.IndexListener;
import app.ota.OtaUpdateTask;

import com.journeyapps.barcodescanner.ScanIntentResult;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.appcore.thirdservice.ScanCodeActivity;

import java.io.File;

import okhttp3.Call;
import okhttp3.EventListener;

public final class CallbackAdapter implements IndexListener, ActionListener, ActivityResultCallback, EventListener.Factory {
    public final Object owner;

    public CallbackAdapter(Object target) {
        this.owner = target;
    }

    @Override
    public void onFileSelected() {
        // Ends a recording when one is running and offers the recorded file for naming; the panels
        // switch back at the end in every case.
        CdsFragment fragment = (CdsFragment) this.owner;
        String selectedPath = "";
        View rootView = fragment.findViewById(R.id.log_panel);
        boolean isAttached = fragment.getActivity() != null && fragment.started;
        // Setting timer.running to true ends the ElapsedTimer loop, which keeps counting only
        // while running is false. The started flag is cleared so a second call skips this block.
        if (isAttached) {
            fragment.started = false;
            fragment.timer.running = true;
            fragment.counter = 0;
            if (rootView != null) {
                rootView.clearAnimation();
            }
            selectedPath = ((DataStreamActivity) fragment.getActivity()).appCore.manager.getRecordPath();
        }
        File file = new File(selectedPath);
        // When the path names no existing file, for instance when nothing was recording, no dialog
        // appears, but the panel switch below still runs.
        if (file.exists()) {
            String folderPath = file.getParent();
            NameDialog dialog = new NameDialog(fragment.context, file.getName());
            // The task gets the folder and file so it can act on the name entered in the dialog.
            dialog.listener = new OtaUpdateTask(fragment, folderPath, file);
            Dialog alert = dialog.dialog;
            alert.show();
            Window window = alert.getWindow();
            // The layout goes in after show(), once the dialog window exists.
            window.setContentView(dialog.view);
            WindowManager.LayoutParams params = window.getAttributes();
            params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
            params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(params);

        }
        // Restores the idle layout: start panel and start button hidden; control panel, stop,
        // select and toggle buttons shown.
        fragment.startPanel.setVisibility(View.GONE);
        fragment.controlPanel.setVisibility(View.VISIBLE);
        fragment.stopButton.setVisibility(View.VISIBLE);
        fragment.startButton.setVisibility(View.GONE);
        fragment.selectButton.setVisibility(View.VISIBLE);
        fragment.toggleButton.setVisibility(View.VISIBLE);
    }


    @Override
    public void onIndexChanged(int listIndex) {
        // Maps a position in the filtered listItems back to the matching position in
        // selectedItems, then zooms to it.
        DataStreamActivity activity = (DataStreamActivity) this.owner;
        String serial = DataStreamActivity.currentSerial;
        activity.setListMode(false);
        int selectedIndex = 0;
        // The first selectedItems entry equal to the clicked label wins. For example,
        // selectedItems [A, B, C] filtered to [C]: index 0 becomes 2. If no label matches, the
        // original index is passed on unchanged.
        while (selectedIndex < activity.selectedItems.size()) {
            boolean isSameLabel;
            isSameLabel = ((String) activity.selectedItems.get(selectedIndex)).equals(activity.listItems.get(listIndex));
            if (isSameLabel) {
                listIndex = selectedIndex;
                break;
            }
            ++selectedIndex;
        }
        activity.currentPage.applyZoom(listIndex);
    }


    @Override
    public EventListener create(Call call) {
        // Every OkHttp call gets the same owner instance as its listener.
        return (EventListener) this.owner;
    }


    @Override
    public void onActivityResult(Object obj) {
        ScanCodeActivity activity = (ScanCodeActivity) this.owner;
        boolean intentResult = ScanCodeActivity.resultPending;
        ScanIntentResult scanResult = (ScanIntentResult) obj;
        // A scan with content returns it as SCAN_RESULT with RESULT_OK, marks the result as
        // pending and closes the activity.
        if (scanResult.getContents() != null) {
            Intent scanned = new Intent();
            scanned.putExtra("SCAN_RESULT", scanResult.getContents());
            activity.setResult(Activity.RESULT_OK, scanned);
            ScanCodeActivity.resultPending = true;
            activity.finish();
            return;
        }
        Intent originalIntent = scanResult.getOriginalIntent();
        // With no content and no original intent, an empty SCAN_RESULT is still returned as
        // RESULT_OK. With an original intent present, no result is set and the activity stays
        // open.
        if (originalIntent == null) {
            Intent result = new Intent();
            result.putExtra("SCAN_RESULT", "");
            activity.setResult(Activity.RESULT_OK, result);
            ScanCodeActivity.resultPending = true;
            activity.finish();
        } else {
            originalIntent.hasExtra("MISSING_CAMERA_PERMISSION");
        }
    }

}
