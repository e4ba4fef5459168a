/*
 * Provides one cached thread pool that all background work in the SDK shares.
 */
package com.galdenix.android.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's one shared pool for background work.
 */
public final class BackgroundExecutor {
    /**
     * A cached pool starts threads as tasks need them and reuses idle ones, so the number of
     * concurrent tasks has no bound.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private BackgroundExecutor() {
    }

    public static ExecutorService getExecutor() {
        return EXECUTOR;
    }
}
