/*
 * Builds the SDK's own events (package, business result, caught exception) and passes them to the
 * shared Tracker. Nothing is queued: an event made before the Tracker exists is logged and lost,
 * so init and start are meant to run after it is created. pkgInfoEnabled is the only state; it is
 * set by enablePkgInfo and read by start.
 */
package com.galdenix.android.statistic;

import android.content.Context;
import android.content.pm.PackageManager;

import com.galdenix.android.TDLog;
import com.galdenix.android.internal.CrashReporter;
import com.galdenix.android.statistic.model.EVBusinessData;
import com.galdenix.android.statistic.model.EVPkgData;
import com.galdenix.android.statistic.model.EVProductData;

import tracking.sdk.core.api.Tracker;
import tracking.sdk.core.api.TrackerOptions;
import tracking.sdk.platform.env.AppContext;

/**
 * Sends the SDK's own events through the Tracker. Until StatisticsModule has created the Tracker,
 * events are only logged.
 */
public final class ErrorReporter {
    /**
     * volatile so that a flag set on one thread is seen by start on another.
     */
    private static volatile boolean pkgInfoEnabled;

    private ErrorReporter() {
    }

    public static void init(TrackerOptions options) {
        Tracker tracker = Tracker.getInstance();
        if (tracker == null) {
            TDLog.w("Tracker is not created, options dropped");
            return;
        }
        // Options given before the Tracker exists are not kept for later.
        tracker.updateOptions(options);
    }

    public static void enablePkgInfo() {
        pkgInfoEnabled = true;
    }

    /** Tracks the host app's package and version once, when package info is enabled. */
    public static void start() {
        if (!pkgInfoEnabled) {
            return;
        }
        Context context = AppContext.getContext();
        // Stays null when the package lookup fails; the event is still sent, with a null version.
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            TDLog.w("package info not found", e);
        }
        track(new EVPkgData(context.getPackageName(), versionName));
    }

    public static void report(String code, String msg) {
        track(new EVBusinessData(code, msg));
    }

    public static void report(Exception e) {
        track(new EVProductData(CrashReporter.getStackTrace(e)));
    }

    private static void track(Object event) {
        Tracker tracker = Tracker.getInstance();
        if (tracker == null) {
            TDLog.w("Tracker is not created, dropped " + event.getClass().getSimpleName());
            return;
        }
        tracker.track(event);
    }
}
