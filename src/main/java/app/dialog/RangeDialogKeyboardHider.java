/*
 * Click handler for RangeDialog's root view that hides the soft keyboard for that view's window
 * when the user taps outside the fields.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class RangeDialogKeyboardHider implements View.OnClickListener {

    public final RangeDialog dialog;
    public final Context ctx;

    public RangeDialogKeyboardHider(RangeDialog dialog, Context ctx) {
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
