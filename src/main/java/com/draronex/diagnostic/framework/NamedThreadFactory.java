/*
 * Names each new thread "myThreadPool thread:" plus a per-factory counter, so the first thread
 * gets suffix 0, the next 1, and so on.
 */
package com.draronex.diagnostic.framework;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory
        implements ThreadFactory {

    public final AtomicInteger threadCounter = new AtomicInteger();

    @Override
    public final Thread newThread(Runnable runnable) {
        return new Thread(runnable,
                "myThreadPool thread:" +
                        this.threadCounter.getAndIncrement());
    }
}
