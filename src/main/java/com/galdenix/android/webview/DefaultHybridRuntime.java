/*
 * Supplies the HybridRuntime hooks: log output goes to TDLog, delayed work goes to the main
 * thread's Handler, and error reports go to ErrorReporter as HybridException instances.
 * HybridManager.init builds it and shares it with the resource interceptor.
 */
package com.galdenix.android.webview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galdenix.android.TDLog;
import com.galdenix.android.concurrent.BackgroundExecutor;
import com.galdenix.android.statistic.ErrorReporter;

import java.util.concurrent.ExecutorService;

/**
 * Default {@link HybridRuntime} implementation.
 *
 */
public class DefaultHybridRuntime extends HybridRuntime {

    private final ExecutorService executor;
    private final Handler handler;

    public DefaultHybridRuntime(Context context) {
        super(context);
        this.executor = BackgroundExecutor.getExecutor();
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void log(String tag, int level, String msg) {
        // The tag is not part of the output; only msg is wrapped, so "load" becomes
        // "Hybrid[load]".
        String message = String.format("Hybrid[%s]", msg);
        switch (level) {
            case Log.INFO:
                TDLog.i(message);
                break;
            case Log.WARN:
                TDLog.w(message);
                break;
            case Log.ERROR:
                TDLog.e(message);
                break;
            // Any level other than INFO, WARN or ERROR, such as Log.VERBOSE, is logged at debug.
            default:
                TDLog.d(message);
                break;
        }
    }

    @Override
    public void postDelayed(Runnable runnable, long delayMillis) {
        // Runnables always run on the main looper, so they may touch views but must not block.
        handler.postDelayed(runnable, delayMillis);
    }

    @Override
    public void reportError(String url, int errorCode) {
        ErrorReporter.report(new HybridException(url, errorCode));
    }
}
