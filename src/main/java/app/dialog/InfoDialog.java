/*
 * Builds a non-cancelable dialog whose text shows the CSV records directory path and wires two
 * views to one click handler. A click dismisses the dialog, and for any view except 2131296332 it
 * first notifies the callback. The dialog is created but not shown here.
 */
package app.dialog;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.diagnosis.storage.CsvRecordPaths;
import com.draronex.diagnostic.framework.AppContextProvider;

public final class InfoDialog implements View.OnClickListener {
    public AlertDialog dialog ;
    public View view ;
    public final TextView messageView;
    public ActionListener callback;

    public InfoDialog(FragmentActivity activity) {
        this.view = null;
        this.dialog = null;

        dialog = new AlertDialog.Builder(activity).create();
        this.view = LayoutInflater.from(activity).inflate(2131492902, null);
        dialog.setCancelable(false);
        messageView = view.findViewById(2131296441);

        view.findViewById(2131296332).setOnClickListener(this);
        view.findViewById(2131296333).setOnClickListener(this);
        messageView.setText(CsvRecordPaths.csvRecordsDir(AppContextProvider.get()));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // With a null callback the click only dismisses.
        if (id != 2131296332 && this.callback != null) {
            this.callback.onFileSelected();
        }
        this.dialog.dismiss();
    }

}
