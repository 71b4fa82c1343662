/*
 * Dialog with top and bottom fields, each filtered by DecimalInputWatcher. show2 displays it with
 * the keyboard forced visible. The cancel button dismisses at once. The other button requires both
 * values to be present and to parse, with top below bottom, and reports them through the listener.
 * Any failed check shows a toast and keeps the dialog open.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public final class RangeDialog implements View.OnClickListener {

    public AlertDialog dialog;
    public View view;
    public OnRangeConfirmedListener listener;

    public final EditText bottomEdit;
    public final EditText topEdit;
    public final Context ctx;

    public RangeDialog(Context context) {
        this.view = null;
        this.dialog = null;
        this.ctx = context;
        this.dialog = new AlertDialog.Builder(this.ctx).create();
        this.view = LayoutInflater.from(this.ctx).inflate(2131492906, null);
        this.dialog.setCancelable(false);

        final TextView titleView = (TextView) this.view.findViewById(2131296447);

        this.view.setOnClickListener(new RangeDialogKeyboardHider(this, context));

        this.bottomEdit = (EditText) this.view.findViewById(2131296389);
        this.bottomEdit.addTextChangedListener(new DecimalInputWatcher(this.bottomEdit));

        this.topEdit = (EditText) this.view.findViewById(2131296390);
        this.topEdit.addTextChangedListener(new DecimalInputWatcher(this.topEdit));
        // Set after the watchers are attached; the empty string fits their pattern, so nothing is
        // removed.
        this.topEdit.setText("");
        this.bottomEdit.setText("");

        this.view.findViewById(2131296355).setOnClickListener(this);
        this.view.findViewById(2131296352).setOnClickListener(this);
    }

    public final void show2() {
        final Dialog dialog = this.dialog;
        dialog.show();
        Window window = dialog.getWindow();
        // Set after show so this view replaces the dialog's default content.
        window.setContentView(this.view);
        WindowManager.LayoutParams p = window.getAttributes();
        p.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
        // Plain assignment, so dim-behind becomes the window's only flag.
        p.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(p);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        final Dialog dialog = this.dialog;
        if (id == 2131296355) {
            dialog.dismiss();
            return;
        }

        String topStr = this.topEdit.getText().toString();
        String bottomStr = this.bottomEdit.getText().toString();

        if (TextUtils.isEmpty(topStr) || TextUtils.isEmpty(bottomStr)) {
            Toast.makeText(this.ctx, 2131756023, Toast.LENGTH_SHORT).show();
            return;
        }

        // "-" alone passes the input filter, but parseFloat throws on it, and the catch shows the
        // invalid-value toast.
        try {
            float topVal = Float.parseFloat(topStr);
            float bottomVal = Float.parseFloat(bottomStr);
            // Only values containing a point are normalized, so "12." becomes "12.0" and "3.50"
            // becomes "3.5". "007" is passed on exactly as typed.
            if (topStr.indexOf(".") > -1) {
                topStr = String.valueOf(topVal);
            }
            if (bottomStr.indexOf(".") > -1) {
                bottomStr = String.valueOf(bottomVal);
            }
        } catch (Exception ex) {
            Toast.makeText(this.ctx, 2131756022, Toast.LENGTH_SHORT).show();
            return;
        }

        int cmp = Float.compare(Float.parseFloat(topStr), Float.parseFloat(bottomStr));
        // Top must be strictly smaller: top 1 with bottom 10 passes, while "5" against "5.0"
        // compares equal and is rejected.
        if (cmp >= 0) {
            Toast.makeText(this.ctx, 2131756022, Toast.LENGTH_SHORT).show();
            return;
        }

        if (this.listener != null) {
            // The listener runs before the dialog is dismissed.
            this.listener.onRangeConfirmed(topStr, bottomStr);
        }
        dialog.dismiss();
    }
}
