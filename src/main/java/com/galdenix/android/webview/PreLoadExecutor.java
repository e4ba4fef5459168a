/*
 * Wraps a bounded thread pool for preload downloads. Tasks are queued, and submission failures are
 * turned into a false result instead of an exception. cancelAll shuts the pool down for good, so
 * an instance serves a single batch of tasks.
 */
package com.galdenix.android.webview;

import android.support.annotation.NonNull;
import android.util.Log;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("unused")
class PreLoadExecutor {

    private final ExecutorService executor;
    /**
     * Read once when the class loads.
     */
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    //core pool size between 2 and 3.
    private static final int corePoolSize = Math.max(2, Math.min(cpuCount - 1, 3));
    //max pool size
    private static final int maxPoolSize = cpuCount * 2 + 1;

    PreLoadExecutor() {
        // With 8 CPUs the core size is max(2, min(7, 3)) = 3 and the maximum is 17; with 2 CPUs
        // the core size is 2 and the maximum is 5. Threads beyond the core size start only when
        // the 128-slot queue is full, and they end after 60 seconds idle.
        executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(128), new DownloadThreadFactory());
    }

    private boolean submitTask(Runnable runnable) {
        try {
            // Throws when the queue and the maximum thread count are full, or after cancelAll; the
            // catch below turns that into false.
            executor.execute(runnable);
            return true;
        } catch (Throwable e) {
            Log.e("Hybrid_PreLoad", "execute task error:" + e.getMessage());
        }
        return false;
    }

    /**
     * run the target task
     *
     * @param runnable runnable task
     * @return true if success and otherwise false.
     */
    boolean execute(Runnable runnable) {
        return submitTask(runnable);
    }

    /**
     * cancel all task and clear then queue.
     *
     * @return tasks
     */
    List<Runnable> cancelAll() {
        // Interrupts running tasks and returns queued tasks that never started; every later
        // execute returns false.
        return executor.shutdownNow();
    }


    private static class DownloadThreadFactory implements ThreadFactory {

        private final ThreadGroup threadGroup;
        private final AtomicInteger threadCount = new AtomicInteger(1);

        DownloadThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            // Threads join the security manager's group if one is installed, otherwise the group
            // of the thread that built the executor.
            this.threadGroup = (s != null) ? s.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();
        }

        @Override
        public Thread newThread(@NonNull Runnable r) {
            // Names are numbered from 1 in creation order, per factory.
            Thread t = new Thread(threadGroup, r, "pool-hybrid-download-thread-" + threadCount.getAndIncrement(), 0);
            // Inherited daemon status and priority are reset, so each pool thread is non-daemon
            // with normal priority.
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority(Thread.NORM_PRIORITY);
            }
            return t;
        }
    }

}
