/*
 * Base for diagnostic packages that run on a shared executor. initTask builds a ConfigHolder task
 * and wires it to a SettingsDispatcher over a SessionState that the subclass fills, and onStart
 * submits that task and any schema task. Subclasses supply state filling, logging, event handling
 * and stopping. onStop passes the forced flag to stopPackage, so forced must be set before the
 * stop for a forced stop to happen.
 */
package dummy.vmv1;

import config.ConfigHolder;

import android.content.Context;

import com.draronex.diagnostic.framework.ServiceTag;
import com.draronex.diagnostic.framework.SettingsDispatcher;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import io.netty.util.concurrent.EventExecutorGroup;

import service.BaseDatabaseService;

import app.pelnezo.ClientRecord;
import com.draronex.settings.SettingsStore;
import diagnostic.service.Recyclable;

public abstract class DummyPackage extends BaseDatabaseService implements ServiceTag {

    public final Context context;

    public final DiagnosticPackageInfo packageInfo;

    public final EventExecutorGroup executor;

    public ConfigHolder vmTask;

    public ConfigHolder schemaTask;

    public long startedAt;

    public boolean forced;

    public ClientRecord sender;

    public DummyPackage(Context context, DiagnosticPackageInfo packageInfo, EventExecutorGroup executor) {
        super(3);
        this.forced = false;
        this.context = context;
        this.packageInfo = packageInfo;
        this.executor = executor;
        if (packageInfo.getSchema().equals("SchemaV1")) {
            this.schemaTask = null;
        }
    }

    @Override
    public void onStart() {
        // Nothing is submitted unless initTask, or a direct assignment, has set vmTask before the
        // start.
        if (vmTask != null) {
            executor.submit(vmTask);
        }
        if (schemaTask != null) {
            executor.submit(schemaTask);
        }
    }

    @Override
    public final void onStop() {
        stopPackage(forced);
    }

    /** Constructs the vmTask but does not start it */
    public final void initTask(SettingsStore settings) {
        // The task is built only once; a second call keeps the first task and ignores the new
        // settings.
        if (vmTask == null) {

            ConfigHolder task = new ConfigHolder(3);

            task.owner = this;

            task.config = settings;

            SessionState state = new SessionState();
            // The subclass fills the fresh state before it is handed to the dispatcher, so the
            // dispatcher receives it already populated.
            fillState(state);

            SettingsDispatcher dispatcher = new SettingsDispatcher(2);
            dispatcher.prefsName = this;
            dispatcher.context = state;

            task.listener = dispatcher;

            vmTask = task;
        }
    }

    public abstract void fillState(SessionState state);

    public abstract boolean handleLog(String tag, String message);

    public abstract void onEvent(Recyclable event);

    public abstract void stopPackage(boolean force);
}
