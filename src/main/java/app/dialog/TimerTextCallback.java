/*
 * Formats ElapsedTimer's seconds as minutes:seconds and writes the result into its display view.
 */
package app.dialog;

import android.os.Handler;
import android.os.Message;

public final class TimerTextCallback implements Handler.Callback {

    public final ElapsedTimer owner;

    public TimerTextCallback(ElapsedTimer owner) {
        this.owner = owner;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        int what = msg.what;
        if (what == 1000) {
            int elapsedSeconds = this.owner.elapsedSeconds;
            int minutes = elapsedSeconds / 60;
            // Both branches equal elapsedSeconds % 60 for non-negative counts. Seconds are not
            // zero-padded: 125 shows "2:5", 59 shows "0:59".
            int remainingSeconds = elapsedSeconds >= 60 ? elapsedSeconds % 60 : elapsedSeconds;
            String formattedTime = minutes + ":" + remainingSeconds;
            this.owner.display.setText(formattedTime);
        }
        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }
}
