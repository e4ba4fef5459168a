/*
 * Catches every uncaught exception once init has installed the agent. A registered UncaughtHandler
 * may veto the write; otherwise the crash goes to a file named by time under the app's files dir,
 * together with the app key and the statically set version and channel. Whatever happens to the
 * write, the handler that was the default when the agent was built runs afterwards, so the
 * platform's usual crash handling still follows.
 */
package com.galdenix.android.crash;

import android.content.Context;

import com.galdenix.android.TDLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Default uncaught-exception handler that writes kept crashes (time, key, version, channel, stack
 * trace) to a file in the app's files dir, then hands every exception to the previous handler.
 */
public class CrashAgent implements Thread.UncaughtExceptionHandler {
    /** The folder under the files dir that holds one file per crash. */
    public static final String CRASH_DIR = "galdenix_crash";
    /**
     * Static so that setVersion and setChannel can be called before any agent exists; a value
     * never set is written as "null".
     */
    private static volatile String version;
    private static volatile String channel;
    private final File dir;
    private final String appKey;
    private final boolean debug;
    private final Thread.UncaughtExceptionHandler previous;
    private volatile UncaughtHandler uncaughtHandler;

    private CrashAgent(Context context, String appKey, boolean debug) {
        this.dir = new File(context.getFilesDir(), CRASH_DIR);
        this.appKey = appKey;
        this.debug = debug;
        // Captured at construction, so init must run after any handler the agent should forward to
        // has been installed.
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    /** Installs the agent as the default uncaught-exception handler. */
    public static CrashAgent init(Context context, String appKey, boolean debug) {
        CrashAgent agent = new CrashAgent(context, appKey, debug);
        Thread.setDefaultUncaughtExceptionHandler(agent);
        return agent;
    }

    public static void setVersion(String version) {
        CrashAgent.version = version;
    }

    public static void setChannel(String channel) {
        CrashAgent.channel = channel;
    }

    public void setUncaughtHandler(UncaughtHandler handler) {
        this.uncaughtHandler = handler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        UncaughtHandler handler = uncaughtHandler;
        try {
            // A null handler or a false answer means the crash is written; true skips the write
            // but not the forwarding below.
            if (handler == null || !handler.uncaughtException(thread, throwable)) {
                write(thread, throwable);
            }
        } catch (Exception e) {
            // A failed write is only logged, so the previous handler below is still reached.
            TDLog.e("failed to write the crash", e);
        }
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }

    private void write(Thread thread, Throwable throwable) throws IOException {
        if (debug) {
            TDLog.e("crash in " + thread.getName(), throwable);
        }
        // Created on each write because the folder may not exist yet; each file is named
        // crash-<ms>.txt from the time below.
        dir.mkdirs();
        long time = System.currentTimeMillis();
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(dir, "crash-" + time + ".txt")))) {
            writer.println("time: " + time);
            writer.println("key: " + appKey);
            writer.println("version: " + version);
            writer.println("channel: " + channel);
            writer.println("thread: " + thread.getName());
            throwable.printStackTrace(writer);
        }
    }
}
