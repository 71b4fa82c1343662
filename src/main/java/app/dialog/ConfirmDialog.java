/*
 * Modal confirm/cancel dialog built from the confirm_dialog layout. The constructor inflates the
 * view and sends both button clicks back to this object. show() displays the dialog and then sizes
 * its window. Confirm runs the optional confirmListener before closing; cancel only closes.
 */
package app.dialog;

import com.peldatix.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.draronex.diagnostic.framework.DeviceCompat;

public final class ConfirmDialog implements View.OnClickListener {
    /**
     * Message TextView from the inflated layout; it is public, so its text can be set from
     * outside.
     */
    public final TextView messageView;
    /**
     * Optional; when it is null, confirm just dismisses the dialog.
     */
    public View.OnClickListener confirmListener;
    public View contentView = null;
    public AlertDialog alertDialog = null;

    public ConfirmDialog(Activity activity) {
        this.alertDialog = (new AlertDialog.Builder(activity)).create();
        View view = LayoutInflater.from(activity).inflate(R.layout.confirm_dialog, null);
        this.contentView = view;
        AlertDialog dialog = this.alertDialog;
        // Not cancelable, so back or an outside touch cannot close it; only the two buttons can.
        dialog.setCancelable(false);
        View titleView = view.findViewById(R.id.tv_title);
        View messageView = view.findViewById(R.id.tv_message);
        this.messageView = (TextView) messageView;
        View confirmButton = view.findViewById(R.id.btn_confirm);
        View cancelButton = view.findViewById(R.id.btn_cancel);
        ((Button) confirmButton).setOnClickListener(this);
        ((Button) cancelButton).setOnClickListener(this);
    }

    public final void show() {
        AlertDialog dialog = this.alertDialog;
        dialog.show();
        Window window = dialog.getWindow();
        View cv = this.contentView;
        // The content view is set after show(), when the dialog window exists.
        window.setContentView(cv);
        WindowManager.LayoutParams params = window.getAttributes();
        // Width is three fifths of the screen, e.g. 1080 px gives 648.
        params.width = DeviceCompat.screenWidth * 3 / 5;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
        // Assigning flags replaces any earlier window flags with dim-behind alone.
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        AlertDialog dialog = this.alertDialog;
        if (id == R.id.btn_confirm) {
            View.OnClickListener listener = this.confirmListener;
            if (listener != null) {
                // The listener receives the confirm button view and runs before the dialog is
                // dismissed.
                listener.onClick(v);
            }
            dialog.dismiss();
        } else if (id == R.id.btn_cancel) {
            dialog.dismiss();
        }
    }
}
