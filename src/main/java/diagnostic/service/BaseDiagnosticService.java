/*
 * Base for diagnostic services that run a package through up to two tasks on a shared executor.
 * initTask builds the config task once, wiring the given settings to a dispatcher whose listener
 * registry the subclass fills in registerHandlers. The constructor adds a native task unless the
 * package schema is SchemaV1. onStart submits whichever tasks exist, and onStop passes the started
 * flag to the subclass's sendExit.
 */
package diagnostic.service;

import android.content.Context;

import com.draronex.diagnostic.framework.DefaultSession;
import com.draronex.diagnostic.framework.ServiceTag;
import com.draronex.diagnostic.framework.SettingsDispatcher;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.settings.SettingsStore;

import io.netty.util.concurrent.EventExecutorGroup;

import patch.PatchManager;
import config.ConfigHolder;

/**
 * 基础诊断服务
 */
public abstract class BaseDiagnosticService extends service.BaseDatabaseService implements ServiceTag {

    public final Context context;

    public final DiagnosticPackageInfo packageInfo;

    public final EventExecutorGroup executor;

    public ConfigHolder mainTask;

    public PackageTask nativeTask;

    public PatchManager responder;

    public DefaultSession session;

    public long startTime;

    public boolean started = false;


    public BaseDiagnosticService(Context ctx, DiagnosticPackageInfo packageInfo, EventExecutorGroup executor) {
        super(3);
        this.context = ctx;
        this.packageInfo = packageInfo;
        this.executor = executor;
        // packageInfo must be assigned above first because the PackageTask constructor reads
        // owner.packageInfo; a schema of exactly SchemaV1 gets no native task.
        if(!packageInfo.getSchema().equals("SchemaV1"))
            this.nativeTask = new NativeCoreTask(this);
    }


    /** 开启任务 */
    @Override
    public void onStart() {
        // mainTask stays null until initTask runs, so initTask must come before onStart for the
        // config task to be submitted.
        if(this.mainTask != null)
            this.executor.submit(mainTask);
        if(this.nativeTask != null)
            this.executor.submit(nativeTask);
    }

    /** 按当前状态发送退出消息。*/
    @Override
    public final void onStop() {
        this.sendExit(this.started);
    }

    public boolean shouldHandle(String key, String value) {
        return false;
    }

    public final void initTask(SettingsStore param) {
        // Repeat calls keep the first task and ignore the new settings.
        if(this.mainTask != null)
            return;
        ConfigHolder holder =  new ConfigHolder(1);
        holder.service = this;
        holder.settings = param;
        ListenerRegistry vec = new ListenerRegistry();
        this.registerHandlers(vec);
        SettingsDispatcher dispatcher = new SettingsDispatcher(1);
        dispatcher.prefsName = this;
        dispatcher.context = vec;
        holder.dispatcher = dispatcher;
        this.mainTask = holder;
    }

    public abstract void registerHandlers(ListenerRegistry registry);

    public abstract void sendExit(boolean exitFlag);

}
