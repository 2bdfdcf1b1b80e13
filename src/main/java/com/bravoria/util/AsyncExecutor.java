/*
 * Runs background work on two static executors created once when the class loads: a fixed-size
 * pool for independent tasks through execute, and a single thread that runs tasks one at a time in
 * submission order through executeSerial. Both build their threads from the platform default
 * factory, then rename them and raise them to maximum priority.
 */
package com.bravoria.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncExecutor {

    private static final String TAG = AsyncExecutor.class.getSimpleName();

    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;
    
    private static final ThreadFactory threadFactory = Executors.defaultThreadFactory();

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static final ThreadPoolExecutor poolExecutor;
    private static final Executor serialExecutor;

    static {
        int keepAliveTime = 1;
        // The pool has at least two threads, otherwise one less than twice the CPU count: 4 CPUs
        // give 7 threads, and a single CPU gives 2.
        int corePoolSize = Math.max(2, 2 * cpuCount - 1);
        // Core and maximum size are equal and the queue is unbounded, so the pool never grows past
        // corePoolSize and extra tasks wait in the queue. The keep-alive does not end these
        // threads, because core threads do not time out by default.
        poolExecutor = new ThreadPoolExecutor(corePoolSize, corePoolSize,
                keepAliveTime, keepAliveUnit,
                new LinkedBlockingDeque<Runnable>(), new ThreadFactory() {
            // Numbers threads in creation order, giving the names acb-pool-thread-0,
            // acb-pool-thread-1 and so on.
            private AtomicInteger threadCounter = new AtomicInteger(0);

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = threadFactory.newThread(r);
                thread.setName("acb-pool-thread-" + threadCounter.getAndIncrement());
                thread.setPriority(Thread.MAX_PRIORITY);
                return thread;
            }
        });


        serialExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = threadFactory.newThread(r);
                thread.setName("acb-serial-thread");
                thread.setPriority(Thread.MAX_PRIORITY);
                return thread;
            }
        });
    }

    public static void execute(Runnable runnable) {
        poolExecutor.execute(runnable);
    }

    public static void executeSerial(Runnable runnable) {
        serialExecutor.execute(runnable);
    }
}
