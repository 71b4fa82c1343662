/*
 * Narrows TextWatcher to one abstract hook that receives the full current text after each change.
 */
package app.dialog;

import android.text.Editable;
import android.text.TextWatcher;

public abstract class SimpleTextWatcher implements TextWatcher {
    public abstract void onQueryChanged(String query);

    /**
     * Final and empty, so subclasses cannot override the before/after callbacks.
     */
    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        this.onQueryChanged(s.toString());
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }
}
