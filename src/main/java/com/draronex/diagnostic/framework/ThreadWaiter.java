/*
 * Blocks a thread in await until another thread calls wake. wake releases at most one waiter, and
 * a wake with nobody waiting is lost. An interrupt ends the wait after the trace is printed.
 */
package com.draronex.diagnostic.framework;

import android.util.Log;

public final class ThreadWaiter {

    public final Object monitor = new Object();

    public final void wake() {
        Log.d("ThreadWait", "-----thread call wake.");
        synchronized (this.monitor) {
            this.monitor.notify();
        }
    }

    public final void await() {
        Log.d("ThreadWait", "-----thread call wait.");
        try {
            synchronized (this.monitor) {
                this.monitor.wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
