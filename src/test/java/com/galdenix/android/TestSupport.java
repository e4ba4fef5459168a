/*
 * Gives every test one shared StandInServer that serves a temp folder, points the SDK's hosts at a
 * URL, and starts the SDK once per JVM. Robolectric's main looper is paused, so callbacks posted
 * to it run only while await idles it; readySdk relies on await to see its init finish. The static
 * fields keep the server and the SDK alive across tests.
 */
package com.galdenix.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.galdenix.android.internal.GaldeNixController;
import com.galdenix.android.stub.StandInServer;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Shared by the tests: one stand-in server per test JVM, the host setting that points the SDK at
 * it, and a wait that runs the paused main looper.
 */
public final class TestSupport {
    public static final String APP_KEY = "test-app-key";
    private static StandInServer server;
    private static File root;
    private static Context sdkContext;

    private TestSupport() {
    }

    /** The stand-in server, started on a free loopback port on first use. */
    public static synchronized StandInServer server() throws Exception {
        if (server == null) {
            // A fresh temp folder per JVM, which tests fill through root().
            root = Files.createTempDirectory("stand-in").toFile();
            server = new StandInServer(root);
            server.start(0);
        }
        return server;
    }

    /** The folder the server answers from: config.json and static/. */
    public static File root() throws Exception {
        server();
        return root;
    }

    /** The server's URL with a loopback port where nothing listens (it was free a moment ago). */
    public static String closedUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket takes a free port and closes when the try block ends, so nothing listens
            // there: a URL ending in ":41000" with socket port 52000 becomes ":52000". The regex
            // needs the URL to end with its port.
            return server().getUrl().replaceFirst(":\\d+$", ":" + socket.getLocalPort());
        }
    }

    /** Stores the server's URL as every host of the SDK (HostInfoStore's setting). */
    public static void pointAt(Context context, String url) {
        // commit writes at once, so the SDK reads these hosts on its next request; all three keys
        // get the same URL.
        context.getSharedPreferences("galdenix_hosts", Context.MODE_PRIVATE).edit()
                .putString("config", url).putString("offer", url).putString("statistic", url).commit();
    }

    /** Starts the SDK against the server once; returns the context it was started with. */
    public static synchronized Context readySdk() throws Exception {
        if (sdkContext == null) {
            sdkContext = RuntimeEnvironment.getApplication();
            pointAt(sdkContext, server().getUrl());
            // An array, so that the anonymous callback can set a flag that the lambda passed to
            // await reads.
            final boolean[] done = new boolean[1];
            GaldeNixController.getInstance().init(sdkContext, APP_KEY, new ActionCallback() {
                @Override
                public void onSucceed() {
                    done[0] = true;
                }

                @Override
                public void onFailed(Exception e) {
                    // Thrown on whichever thread runs the callback, so it fails the test only when
                    // that is the test's own thread.
                    throw new AssertionError(e);
                }
            });
            await(() -> done[0]);
        }
        return sdkContext;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the work queued on the paused main looper, so callbacks posted there can change
            // the condition.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives background threads time to post their results.
            Thread.sleep(5);
        }
    }
}
