/*
 * Runs submitted tasks one at a time, in submission order, on the single worker of a pausable
 * pool.
 */
package com.pritanor.android.executor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SerialExecutor {
    private BlockingQueue taskQueue;
    private PausableThreadPoolExecutor executor;

    public SerialExecutor() {
        taskQueue = new LinkedBlockingQueue();
        // With core and maximum size both 1 and an unbounded queue, tasks queue up and are never
        // run in parallel.
        executor = new PausableThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, taskQueue);
    }

    public void submit(Runnable runnable) {
        executor.execute(runnable);
    }

}
