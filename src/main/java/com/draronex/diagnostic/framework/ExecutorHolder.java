/*
 * Shares one bounded thread pool with 12 core threads, up to 20 threads and a 300-task queue. When
 * all threads are busy and the queue is full, CallerRunsPolicy runs the task on the submitting
 * thread.
 */
package com.draronex.diagnostic.framework;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ExecutorHolder {

    public static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(
            12/* 核心线程数 */,
            20/* 最大线程数 */,
            5000L/* 非核心线程闲置时超时时长 */,
            TimeUnit.MICROSECONDS,
            new LinkedBlockingQueue<Runnable>(300)
            , new ThreadPoolExecutor.CallerRunsPolicy()
    );
}
