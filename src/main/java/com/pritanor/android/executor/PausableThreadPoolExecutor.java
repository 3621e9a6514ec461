/*
 * Thread pool whose worker threads, before each task, take a lock and wait on a condition for as
 * long as a paused flag is true. If that wait is interrupted or fails, the error is logged, the
 * worker's interrupt status is set again, and beforeExecute returns normally, so the task still
 * runs.
 */
package com.pritanor.android.executor;

import com.pritanor.android.logger.SMTLogger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class PausableThreadPoolExecutor extends ThreadPoolExecutor {
    /**
     * Read only while pauseLock is held, which is also the lock that resumeCondition belongs to.
     */
    private boolean paused;
    private ReentrantLock pauseLock = new ReentrantLock();
    private Condition resumeCondition = pauseLock.newCondition();

    public PausableThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    @Override
    protected void beforeExecute(Thread thread, Runnable runnable) {
        super.beforeExecute(thread, runnable);
        pauseLock.lock();
        try {
            while (paused) resumeCondition.await();
        } catch (InterruptedException ie) {
            SMTLogger.INSTANCE.printStackTrace(ie);
            // Catching InterruptedException clears the thread's interrupt flag, so this call sets
            // it again.
            thread.interrupt();
        } catch (Throwable throwable) {
            SMTLogger.INSTANCE.printStackTrace(throwable);
            thread.interrupt();
        } finally {
            pauseLock.unlock();
        }
    }

    @Override
    protected void afterExecute(Runnable runnable, Throwable throwable) {
        super.afterExecute(runnable, throwable);
    }

}
