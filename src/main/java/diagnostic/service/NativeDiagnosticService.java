/*
 * Native-core diagnostic service built on two BaseDevice pools: the outbound pool supplies
 * settings for the config task, and the inbound pool supplies the responder that exit messages go
 * through. The constructor also creates the shared ServiceNotifier if none exists. Each start
 * clears both pools before the base class submits its tasks.
 */
package diagnostic.service;

import android.content.Context;

import com.draronex.diagnostic.davm.NativeMessage;
import com.draronex.diagnostic.framework.BaseDevice;
import com.draronex.diagnostic.framework.MessageQueue;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import handler.NativeMessageHandler;
import handler.ServiceMessageHandler;
import handler.SessionMessageHandler;

import io.netty.util.concurrent.EventExecutorGroup;

import patch.PatchManager;

public final class NativeDiagnosticService extends BaseDiagnosticService {
    public final BaseDevice inboundPool;

    public final BaseDevice outboundPool;




    public NativeDiagnosticService(Context ctx, long startTime, DiagnosticPackageInfo packageInfo, EventExecutorGroup executor) {
        super(ctx, packageInfo, executor);
        super.startTime = startTime;
        this.inboundPool = new BaseDevice();
        this.outboundPool = new BaseDevice();
        // Must follow the pool assignments, since it reads outboundPool and in turn calls
        // registerHandlers.
        super.initTask(this.outboundPool.getSettings());
        PatchManager responder = this.inboundPool.getConfig();
        // A responder that is already set is kept rather than replaced.
        if(super.responder == null)
            super.responder = responder;
        ServiceNotifier notifier;
        // Locking on the class makes concurrent constructors create the singleton once, with type
        // 0.
        synchronized (ServiceNotifier.class) {
            if (ServiceNotifier.instance == null) {
                ServiceNotifier.instance = new ServiceNotifier(0);
            }
            notifier = ServiceNotifier.instance;
        }
        notifier.getClass();
    }

    
    @Override
    public final void onStart() {
        this.inboundPool.clear();
        this.outboundPool.clear();
        super.onStart();
    }

    @Override
    public final void registerHandlers(ListenerRegistry adapter) {
        adapter.addListener(new NativeMessageHandler());
        adapter.addListener(new SessionMessageHandler());
        adapter.addListener(new ServiceMessageHandler());
    }

    @Override
    public final void sendExit(boolean param) {
        PatchManager configHolder = this.responder;
        // The exit flag is ignored; the message is built with 0 and queued on the responder's
        // host, which must be a MessageQueue.
        NativeMessage nativeMessage = NativeMessage.buildExitMessage(0);
        if(nativeMessage != null)
            ((MessageQueue)configHolder.host).enqueue(nativeMessage);
        else
            configHolder.getClass();

    }
}
