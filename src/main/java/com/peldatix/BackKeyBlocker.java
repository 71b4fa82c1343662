package com.peldatix;

import android.content.DialogInterface;
import android.view.KeyEvent;

/** Consumes only the BACK key so the dialog stays open until dismissed. */
public final class BackKeyBlocker implements DialogInterface.OnKeyListener {
    @Override
    public boolean onKey(DialogInterface dialog,
                         int keyCode,
                         KeyEvent event) {
        // Both the down and up events of BACK are consumed; other keys go on to the dialog's
        // default handling.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
