/*
 * Sets NameDialog's edit icon after each text change. While the dialog is editable, empty text
 * gets 2131623971 and any other text 2131623970. While it is locked, the icon is always
 * 2131623971, because the inner check sees editable as false.
 */
package app.dialog;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

public final class NameIconWatcher implements TextWatcher {

    public final NameDialog dialogRef;

    public NameIconWatcher(NameDialog dialog) {
        this.dialogRef = dialog;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        NameDialog d = this.dialogRef;
        if (d.editable) {
            d.editIcon.setImageResource(
                    TextUtils.isEmpty(s.toString()) ? 2131623971 : 2131623970);
        } else {
            d.editIcon.setImageResource(!d.editable ? 2131623971 : 2131623970);
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int sp, int a, int b) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int a, int b, int c) {
    }
}
