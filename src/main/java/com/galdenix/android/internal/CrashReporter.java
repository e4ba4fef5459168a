/*
 * Module that hooks the crash agent: attachContext initialises CrashAgent, installs a filter that
 * decides for each uncaught exception whether to drop it, and tags reports with the SDK version
 * and the app key as channel; start() has nothing to do.
 */
package com.galdenix.android.internal;

import android.content.Context;
import android.support.annotation.NonNull;

import com.galdenix.android.TDLog;
import com.galdenix.android.crash.CrashAgent;
import com.galdenix.android.crash.UncaughtHandler;
import com.galdenix.android.util.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.TimeoutException;

public final class CrashReporter implements Module {

	private final String appKey;

	public CrashReporter(String key) {
		this.appKey = key;
	}

	/**
	 * Renders the full trace, causes included, into a string; the PrintWriter is closed in finally
	 * even if printing throws.
	 */
	public static String getStackTrace(Throwable throwable) {
		StringWriter writer = new StringWriter();
		PrintWriter pw = new PrintWriter(writer);
		try {
			throwable.printStackTrace(pw);
			return writer.toString();
		} finally {
			pw.close();
		}
	}

	@Override
	public void attachContext(Context context) {
		CrashAgent.init(context, "YOUR_CRASH_APP_KEY", true).setUncaughtHandler(new UncaughtHandler() {
			@Override
			public boolean uncaughtException(@NonNull Thread t, @NonNull Throwable e) {
				boolean remove = false;
				// A TimeoutException on the finalizer watchdog thread is dropped at once, before
				// any stack text is built.
				if (t.getName().equals("FinalizerWatchdogDaemon") && e instanceof TimeoutException) {
					return true;
				}
				try {
					// only crashes that involve the SDK are kept
					String stackTrace = getStackTrace(e);
					// This is a plain substring match, so the package name in any frame or message
					// counts; if rendering fails, remove stays false and the crash is kept.
					remove = !stackTrace.contains("com.galdenix.android");
				} catch (Exception ex1) {
					TDLog.w(ex1.getMessage());
				}
				return remove;
			}
		});
		CrashAgent.setVersion(Utils.getVersion());
		CrashAgent.setChannel(appKey);
	}

	@Override
	public void start() {

	}
}
