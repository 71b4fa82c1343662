package com.draronex.diagnostic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.draronex.diagnostic.framework.ServiceInvokeNotification;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.service.ServiceClient;
import app.service.ServiceClientListener;

/** Test support: registers an in-app service for the intent its client binds, and records the client's results. */
public final class ServiceBinding implements ServiceClientListener {

    public final BlockingQueue<ServiceInvokeNotification> results = new LinkedBlockingQueue<>();
    public volatile boolean connected;

    /** Creates the service as the system would and answers bindService(action, own package) with its binder. */
    public static <S extends Service> S register(Class<S> serviceClass, String action) {
        Application app = RuntimeEnvironment.getApplication();
        S service = Robolectric.setupService(serviceClass);
        Intent intent = new Intent();
        if (action != null) {
            intent.setAction(action);
        }
        intent.setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
        return service;
    }

    /** Lets the main looper deliver onServiceConnected (the client then registers with the service). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public ServiceInvokeNotification next() throws InterruptedException {
        return poll(results);
    }

    /**
     * The next item, within ~10 s. The services' notification schedulers poll their queues with delayed messages,
     * which run as Robolectric's clock moves: the wait moves it on.
     */
    public static <T> T poll(BlockingQueue<T> queue) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            T item = queue.poll(10, TimeUnit.MILLISECONDS);
            if (item != null) {
                return item;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return null;
    }

    @Override
    public void onServiceConnected(ServiceClient client) {
        connected = true;
    }

    @Override
    public void onServiceDisconnected(ServiceClient client) {
        connected = false;
    }

    @Override
    public void onServiceResult(ServiceClient client, ServiceInvokeNotification notification) {
        results.add(notification);
    }
}
