/*
 * One service class with two behaviours chosen by the constructor argument. Type 0 runs a
 * TaskHandler on a "LocationReporter$1" thread and posts message 0 each time a login result
 * arrives. Any other type only records the login, and it gets a MessageHandler thread only if
 * loadContent has already cached non-empty text. onStart and onStop branch on type the same way,
 * so each quits only the thread it created. Listeners sit behind their own lock, separate from the
 * lock on this object used in onResult.
 */
package app.plugin;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.draronex.appcore.AppCore;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.settings.StateTracker;

import service.BaseDatabaseService;
import app.diagnosis.storage.LocationPaths;
import app.handler.MessageHandler;
import app.files.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ServiceWorker extends BaseDatabaseService implements UpdateListener {

    // listeners
    public ArrayList listeners = new ArrayList();
    // config
    public Object settings;

    /**
     * Text read from the internal location file; non-empty text is what lets non-zero types create
     * their worker thread.
     */
    public String cachedContent;

    // handler
    public Handler handler;

    /**
     * 0 selects the reporter path; every other value takes the default branches.
     */
    public final int type;

    // work thread
    public HandlerThread workerThread;

    // is busy
    public AtomicBoolean busy = new AtomicBoolean(false);

    public LoginServiceResult loginResult;

    // product brand; only "DAIDA" queries the session
    public String brand;

    // last position the cloud confirmed
    public String lastPosition;

    // ctor
    public ServiceWorker(int i) {
        // The base class always receives 3; the caller's value only sets type.
        super(3);
        this.type = i;
    }

    @Override
    public final void onStart() {
        switch (type) {
            case 0:
                // create worker thread
                this.workerThread = new HandlerThread("LocationReporter$1");
                // => start thread
                this.workerThread.start();
                // => create & bind work handler
                this.handler = new TaskHandler(this, this.workerThread.getLooper(), this, 0);
                break;

            default:
                // With no cached content, no thread or handler is created, and handler stays null.
                if (!TextUtils.isEmpty(cachedContent)) {
                    // create worker thread
                    this.workerThread = new HandlerThread("MDOCURL$1");
                    // => start thread
                    this.workerThread.start();
                    // => create & bind work handler
                    MessageHandler handler = new MessageHandler(this.workerThread.getLooper(), 3);
                    handler.target = this;
                    this.handler = handler;

                }
                break;
        }
    }

    // stop
    @Override
    public final void onStop() {
        switch (type) {
            case 0:
                this.workerThread.quit();
                this.busy.set(false);
                break;
            default:
                // Mirrors onStart: when content was empty no thread exists, so nothing is quit.
                if (!TextUtils.isEmpty(cachedContent)) {
                    if (this.workerThread != null) {
                        this.workerThread.quit();
                        this.busy.set(false);
                    }
                }
                break;
        }
    }

    /**
     * addListener and registerListener behave identically, ignoring a listener that is already
     * present.
     */
    public void addListener(AppCore core) {
        synchronized (this.listeners) {
            if (!this.listeners.contains(core)) {
                this.listeners.add(core);
            }
        }
    }

    public void registerListener(AppCore listener) {
        synchronized (this.listeners) {
            if (!this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }
        }
    }

    /**
     * Reads the file only while nothing is cached, so the first non-empty read sticks for the life
     * of the object. An empty or unusable file returns the current value, which may be null or
     * empty. settings must be a StateTracker at runtime.
     */
    public String loadContent() {
        if (TextUtils.isEmpty(cachedContent)) {
            StateTracker settings = (StateTracker) this.settings;
            LocationPaths.externalLocationFile(settings.context);
            String internal = LocationPaths.internalLocationFile(settings.context);
            if (FileUtils.isPathUsable(internal)) {
                File file = new File(internal);
                String content = FileUtils.readText(file, "UTF-8");
                if (!TextUtils.isEmpty(content)) {
                    cachedContent = content;
                }
            }
        }
        return cachedContent;
    }


    /**
     * removeListener and unregisterListener behave identically; removing an absent listener does
     * nothing.
     */
    public void removeListener(AppCore core) {
        synchronized (this.listeners) {
            if (this.listeners.contains(core)) {
                this.listeners.remove(core);
            }
        }
    }

    public void unregisterListener(AppCore listener) {
        synchronized (this.listeners) {
            if (this.listeners.contains(listener)) {
                this.listeners.remove(listener);
            }
        }
    }

    /**
     * A report is done: the worker stops until the next login result starts it again.
     */
    public void finishTask() {
        stop();
    }

    @Override
    public final void onResult(OperatingResult result) {
        switch (type) {
            case 0:
                this.loginResult = (LoginServiceResult) result.Result;
                if (this.loginResult != null) {
                    // Starting the service and marking it busy happen under the lock on this
                    // object, so a second result that arrives while busy is dropped.
                    synchronized (this) {
                        if (this.busy.get() || this.loginResult == null) {
                            return;
                        }
                        if (!this.running.get()) {
                            this.start();
                        }
                        this.busy.set(true);
                        Handler handler = this.handler;
                        handler.sendMessage(Message.obtain(handler, 0));
                    }
                }
                break;
            default:
                // Non-reporter types only keep the login and queue nothing.
                this.loginResult = (LoginServiceResult) result.Result;
                break;
        }

    }
}
