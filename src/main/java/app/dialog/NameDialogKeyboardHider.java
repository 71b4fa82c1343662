/*
 * Click handler for NameDialog's root view that hides the soft keyboard for that view's window, so
 * tapping outside the field closes the keyboard.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class NameDialogKeyboardHider implements View.OnClickListener {

    public final NameDialog dialog;
    public final Context ctx;

    public NameDialogKeyboardHider(NameDialog dialog, Context ctx) {
        this.dialog = dialog;
        this.ctx = ctx;
    }

    @Override
    public void onClick(View v) {
        InputMethodManager imm =
                (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With HIDE_NOT_ALWAYS, a keyboard shown with SHOW_FORCED stays open.
        imm.hideSoftInputFromWindow(dialog.view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
