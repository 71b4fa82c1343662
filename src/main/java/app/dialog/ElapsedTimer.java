/*
 * Counts elapsed seconds on its own thread and has the display updated through a Handler whose
 * callback is TimerTextCallback. The loop runs while running is false and stops once it is set to
 * true.
 */
package app.dialog;

import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.draronex.diagnostic.framework.DataUtils;

public final class ElapsedTimer implements Runnable {
    public final Handler handler;
    public final TextView display;
    /**
     * Volatile so a value set on another thread, for example by CallbackAdapter when a recording
     * ends, is seen by the loop.
     */
    public volatile boolean running;
    public int elapsedSeconds;
    public final Thread thread;


    public ElapsedTimer(TextView display) {
        this.display = display;
        this.running = false;
        this.elapsedSeconds = 0;

        // The Handler binds to the Looper of the constructing thread, so construct this on a
        // Looper thread such as the UI thread.
        this.handler = new Handler(new TimerTextCallback(ElapsedTimer.this));
        // The constructor creates the thread but does not start it.
        this.thread = new Thread(this);
    }

    @Override
    public final void run() {
        while (!this.running) {
            ++this.elapsedSeconds;
            Handler handler = this.handler;
            Message message = handler.obtainMessage();
            message.what = 1000;
            message.obj = elapsedSeconds;
            // The callback reads elapsedSeconds when it runs, so the first update shows 0:1.
            handler.sendEmptyMessage(1000);
            DataUtils.sleepQuietly(1000);
        }
    }
}
