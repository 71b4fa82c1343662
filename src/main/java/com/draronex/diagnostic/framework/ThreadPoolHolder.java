/*
 * Shared executor with one core thread. A second thread starts only when the 1000-slot queue is
 * full, and beyond that, submissions are rejected.
 */
package com.draronex.diagnostic.framework;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadPoolHolder {

    public static final ThreadPoolExecutor executor;

    static {
        executor = new ThreadPoolExecutor(
                1, 2, 10000, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(1000),
                new NamedThreadFactory());
    }
}
