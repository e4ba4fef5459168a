/*
 * Holds the process-wide debug switch, which the app reads and sets through static methods.
 */
package com.galdenix.android;

/**
 * Process-wide switches of the SDK that the app sets.
 */
public final class GaldeNix {
    /**
     * Volatile so that a change made on one thread is seen by SDK code on other threads.
     */
    private static volatile boolean debugEnabled = false;

    private GaldeNix() {
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }
}
