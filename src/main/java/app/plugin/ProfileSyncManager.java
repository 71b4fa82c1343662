/*
 * Starts a profile synchronisation on a private worker thread whenever a login result arrives.
 * onStart builds a HandlerThread and a MessageHandler whose target is this object. onResult stores
 * the login, then, under a lock on this object, skips if busy, starts the service if needed,
 * raises busy and posts message 0.
 */
package app.plugin;

import android.os.HandlerThread;
import android.os.Message;

import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;

import service.BaseDatabaseService;
import app.handler.MessageHandler;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ProfileSyncManager extends BaseDatabaseService implements UpdateListener {

    public LoginServiceResult loginResult;

    // work thread
    public HandlerThread workerThread;

    // is busy
    public AtomicBoolean busy = new AtomicBoolean(false);

    // handler
    public MessageHandler handler;

    // listeners
    public ArrayList listeners = new ArrayList();

    // ctor
    public ProfileSyncManager(int i) {
        super(i);
    }

    @Override
    public final void onStart() {
        // create worker thread
        this.workerThread = new HandlerThread("ProfileSyncManager$1");
        // => start thread
        this.workerThread.start();
        // => create & bind work handler
        MessageHandler handler = new MessageHandler(this.workerThread.getLooper(), 4);
        // The handler calls back into this object as its target.
        handler.target = this;
        this.handler = handler;
    }

    // stop
    @Override
    public final void onStop() {
        // Assumes onStart ran; workerThread is not null-checked.
        this.workerThread.quit();
        this.busy.set(false);
    }

    @Override
    public final void onResult(OperatingResult result) {
        this.loginResult = (LoginServiceResult) result.Result;
        if (this.loginResult != null) {
            // The lock pairs the busy test with setting it, so two concurrent results queue only
            // one message.
            synchronized (this) {
                if (this.busy.get() || this.loginResult == null) {
                    return;
                }
                if (!this.running.get()) {
                    this.start();
                }
                this.busy.set(true);
                this.handler.sendMessage(Message.obtain(this.handler, 0));
            }

        }
    }
}
