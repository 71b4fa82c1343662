package com.draronex.appcore;

import android.util.Log;

import com.draronex.diagnostic.framework.DataUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Queue of package states changed in an update run. Its run loop (on the updater's executor)
 * hands the queued states, in batches and without repeats, to the updater's callbacks and to the
 * front end as UPGRADE_STATES_CHANGE, until close() is called and the queue is drained.
 */
public final class UpdateStateNotificationQueueChannel implements Runnable {
    public final DiagnosticPackageUpdater updater;
    public final PackageUpdateMarker owner;
    public final AppCore core;
    public final ConcurrentLinkedQueue queue = new ConcurrentLinkedQueue();
    public final AtomicBoolean looping = new AtomicBoolean(false);
    public volatile boolean closed;

    public UpdateStateNotificationQueueChannel(DiagnosticPackageUpdater updater, PackageUpdateMarker owner, AppCore core) {
        this.updater = updater;
        this.owner = owner;
        this.core = core;
    }

    public final void enqueue(RemotePackageState state) {
        if (state != null) {
            closed = false;
            queue.offer(state);
        }
    }

    /**
     * Ends the loop once the states queued so far are sent.
     */
    public final void close() {
        closed = true;
    }

    @Override
    public final void run() {
        // One loop at a time; the executor gets this runnable again on every refresh.
        if (!looping.compareAndSet(false, true)) {
            return;
        }
        try {
            while (true) {
                ArrayList states = new ArrayList();
                Object state;
                while ((state = queue.poll()) != null) {
                    if (!states.contains(state)) {
                        states.add(state);
                    }
                }
                if (states.size() > 0) {
                    notifyStatesChanged(states);
                } else if (closed) {
                    break;
                } else {
                    DataUtils.sleepQuietly(200);
                }
            }
        } finally {
            looping.set(false);
        }
    }

    public final void notifyStatesChanged(ArrayList states) {
        Iterator iterator = updater.callbacks.iterator();
        while (iterator.hasNext()) {
            IDiagnosticPackageUpdaterManagerCallback callback = (IDiagnosticPackageUpdaterManagerCallback) iterator.next();
            try {
                callback.updaterStatesChanged(states);
            } catch (Exception exception) {
                // 单个回调的异常不影响其他回调
                Log.e("DiagPackUpdManager", "state callback failed", exception);
            }
        }
        if (core != null) {
            core.notifyFrontEnd("UPGRADE_STATES_CHANGE", RemotePackageState.toArrayString(states));
        }
    }
}
