/*
 * Checks the field's whole text after each edit against a signed decimal pattern. When the text
 * fails, it deletes the characters just typed and moves the cursor to the end.
 */
package app.dialog;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.regex.Pattern;

/**
 * Restricts an EditText to a signed number with at most two decimals.
 */
public final class DecimalInputWatcher implements TextWatcher {

    public final EditText et;
    /**
     * Reentrancy guard. setText inside afterTextChanged fires this watcher again, and the false
     * flag makes that nested call return at once.
     */
    public boolean canEdit = true;

    public DecimalInputWatcher(EditText et) {
        this.et = et;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        if (!canEdit) return;
        canEdit = false;
        int start = et.getSelectionStart();
        int end = et.getSelectionEnd();
        String str = et.getText().toString();
        // Accepts "", "-", "12", "12." and "12.34", but rejects "12.345" and "1-".
        String format = "^-?(\\d+\\.?\\d{0,2})?$";
        if (!Pattern.compile(format).matcher(str).matches()) {
            if (s.length() > 0) {
                // Deletes from one before the cursor up to the selection end. Typing a third
                // decimal into "1.23" leaves the cursor at index 5, so "1.234" loses index 4 and
                // becomes "1.23".
                s.delete(Math.max(start - 1, 0), end);
                et.setText(s);
                et.setSelection(s.length());
            }
        }
        canEdit = true;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int sp, int a, int b) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int a, int b, int c) {
    }
}
