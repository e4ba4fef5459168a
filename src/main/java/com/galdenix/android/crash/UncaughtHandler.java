package com.galdenix.android.crash;

import android.support.annotation.NonNull;

/**
 * Decides, for each uncaught exception, whether CrashAgent keeps it.
 */
public interface UncaughtHandler {
    /** @return true to drop the crash, false to have it written. */
    boolean uncaughtException(@NonNull Thread thread, @NonNull Throwable throwable);
}
