/*
 * Builds a non-cancelable dialog for entering a file name, starting from initialName with ".csv"
 * removed. Taps on the root view hide the keyboard, and NameIconWatcher keeps the edit icon's
 * image in step with the text. The confirm button and the other action button each reject an empty
 * name with a toast and keep the dialog open. Otherwise they report the name through the listener.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Name input dialog; the edit icon unlocks or clears the field.
 */
public final class NameDialog implements View.OnClickListener {

    public AlertDialog dialog;
    public View view;
    /**
     * May be null; the buttons then just dismiss.
     */
    public OnNameActionListener listener;

    public final EditText nameEdit;
    public final ImageView editIcon;
    public final Context ctx;
    /**
     * False until the icon is first tapped. After that, each tap on the icon clears the text
     * instead.
     */
    public boolean editable;

    public NameDialog(Context context, String initialName) {
        this.view = null;
        this.dialog = null;
        this.editable = false;

        this.ctx = context;
        this.dialog = new AlertDialog.Builder(this.ctx).create();
        this.view = LayoutInflater.from(this.ctx).inflate(2131492903, null);

        this.dialog.setCancelable(false);
        final TextView titleView = (TextView) this.view.findViewById(2131296447);
        this.editIcon = (ImageView) this.view.findViewById(2131296421);

        this.view.setOnClickListener(new NameDialogKeyboardHider(this, context));

        this.nameEdit = (EditText) this.view.findViewById(2131296388);
        // Added before setText, so the initial name already runs the watcher and sets the icon.
        this.nameEdit.addTextChangedListener(new NameIconWatcher(this));
        this.editIcon.setOnClickListener(this);

        // Removes every ".csv", not only a suffix, so "a.csv.csv" becomes "a". initialName must be
        // non-null.
        this.nameEdit.setText(initialName.replace(".csv", ""));
        this.view.findViewById(2131296541).setOnClickListener(this);
        this.view.findViewById(2131296352).setOnClickListener(this);
        if (!TextUtils.isEmpty(this.nameEdit.getText())) {
            this.nameEdit.setSelection(this.nameEdit.getText().length());
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        final Dialog dialog = this.dialog;
        final Context ctx = this.ctx;
        final EditText edit = this.nameEdit;

        if (id == 2131296541) {
            String name = edit.getText().toString();
            if (TextUtils.isEmpty(name)) {
                Toast.makeText(ctx, 2131755393, Toast.LENGTH_SHORT).show();
                return;
            }
            // Confirm dismisses before calling onConfirm, while the other action button calls
            // onRename first and dismisses afterwards.
            dialog.dismiss();
            if (this.listener != null) {
                this.listener.onConfirm(name);
            }
        } else if (v.getId() == 2131296421) {
            if (this.editable) {
                edit.setText("");
            } else {
                // Unlocking enables the field and sets the icon. NameIconWatcher then picks the
                // image on each later edit.
                edit.setEnabled(true);
                this.editable = true;
                this.editIcon.setImageResource(2131623970);
                String text = edit.getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    edit.setSelection(text.length());
                }
            }
        } else {
            String name = edit.getText().toString();
            if (TextUtils.isEmpty(name)) {
                Toast.makeText(ctx, 2131755393, Toast.LENGTH_SHORT).show();
                return;
            }
            if (this.listener != null) {
                this.listener.onRename(name);
            }
            dialog.dismiss();
        }
    }
}
