/*
 * Offers a shared thread pool and a serial executor that runs tasks one at a time, in submission
 * order, on that same pool.
 */
package com.normezo.mdmedical.utils;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SmartExecutor {

    public static Executor getExecutor() {
        return THREAD_POOL_EXECUTOR;
    }

    public static Executor getSerialExecutor() {
        return sDefaultExecutor;
    }

    private static class SerialExecutor implements Executor {

        /**
         * Waiting tasks, each wrapped so that finishing it schedules the next; mActive is null
         * only while nothing is queued or running.
         */
        final ArrayDeque<Runnable> mTasks = new ArrayDeque<>();

        Runnable mActive;

        private void runAndScheduleNext(Runnable r) {
            try {
                r.run();

            } finally {
                // Runs in finally, so a task that throws still lets the queue move on.
                scheduleNext();
            }
        }

        synchronized void scheduleNext() {
            if ((mActive = mTasks.poll()) != null) {
                THREAD_POOL_EXECUTOR.execute(mActive);
            }
        }

        public synchronized void execute(final Runnable r) {
            mTasks.offer(() -> runAndScheduleNext(r));

            // Only an idle executor starts a task here; otherwise the running task picks up the
            // queue when it finishes.
            if (mActive == null) {
                scheduleNext();
            }
        }
    }

    private final static Executor SERIAL_EXECUTOR = new SerialExecutor();

    private static volatile Executor sDefaultExecutor = SERIAL_EXECUTOR;

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * With 8 CPUs this gives 4 core and 17 maximum threads; with 1 CPU it gives 2 and 3.
     */
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int KEEP_ALIVE_SECONDS = 30;

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "SmartExecutorPool #" + threadNumber.getAndIncrement());
        }
    };

    /**
     * Threads beyond the core count start only when these 128 slots are full; once the maximum is
     * also reached, the default policy rejects new tasks with RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> POOL_WORK_QUEUE = new LinkedBlockingQueue<>(128);

    /**
     * An {@link Executor} that can be used to execute tasks in parallel.
     */
    static final Executor THREAD_POOL_EXECUTOR;

    static {
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
                CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                POOL_WORK_QUEUE, THREAD_FACTORY);

        // Core threads also end after 30 idle seconds, so an idle pool holds no threads.
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        THREAD_POOL_EXECUTOR = threadPoolExecutor;
    }
}
