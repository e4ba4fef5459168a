/*
 * Checks the settings provider and the crash agent once the SDK is ready and the remote config has
 * been applied. The static block installs a default uncaught-exception handler that records into
 * passedOn before any SDK start. The crash agent that later becomes the default handler hands
 * every throwable on to it, so the list shows what was forwarded. The @Before step waits for
 * isOpenWithSystemBrowser, so values taken from the fetched config are in place when the provider
 * row is read.
 */
package com.galdenix.android.startup;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;

import com.galdenix.android.GaldeNix;
import com.galdenix.android.TestSupport;
import com.galdenix.android.crash.CrashAgent;
import com.galdenix.android.internal.GaldeNixController;
import com.galdenix.android.internal.config.ConfigController;
import com.galdenix.android.service.SettingsProvider;
import com.galdenix.android.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Jobs 3 and 4: the settings provider and the crash agent after start-up. */
@RunWith(RobolectricTestRunner.class)
public class SettingsCrashTest {
    /**
     * A copy-on-write list lets the handler add entries from whichever thread reports the crash.
     */
    private static final List<Throwable> passedOn = new CopyOnWriteArrayList<>();
    private Context context;

    static {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
    }

    @Before
    public void start() throws Exception {
        RemoteConfigTest.writeConfig(RemoteConfigTest.CONFIG);
        context = TestSupport.readySdk();
        // The wait guarantees the fetched config is applied, so key_is_open_url_with_browser can
        // be expected as 1.
        TestSupport.await(ConfigController.getInstance()::isOpenWithSystemBrowser);
    }

    @Test
    public void updateUrlStoresSettingsForQuery() {
        Context app = RuntimeEnvironment.getApplication();
        String url = "https://page.galdenix.example/a";
        // Debug is switched on first, so the row's debug column must read 1.
        GaldeNix.setDebugEnabled(true);
        GaldeNixController.getInstance().updateUrl(app, url);
        // The row is read back through the application's ContentResolver at the provider's URL
        // URI, which covers the whole provider path.
        Cursor row = app.getContentResolver().query(SettingsProvider.getUrlUri(app), null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(url, row.getString(row.getColumnIndexOrThrow("key_url")));
        assertEquals(1, row.getInt(row.getColumnIndexOrThrow("key_is_debug_enabled")));
        assertEquals(1, row.getInt(row.getColumnIndexOrThrow("key_is_open_url_with_browser")));
    }

    @Test
    public void crashAgentWritesOnlySdkCrashesAndPassesAllOn() throws Exception {
        Throwable app = crash("com.example.App");
        Throwable sdk = crash("com.galdenix.android.internal.GaldeNixController");
        File dir = new File(context.getFilesDir(), CrashAgent.CRASH_DIR);
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), app);
        // An app-only stack trace must not create the crash directory at all, so list() returns
        // null.
        assertNull(dir.list());
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), sdk);
        // An SDK frame on top makes the agent write one file containing that frame, the SDK
        // version and the app key as channel.
        String written = new String(Files.readAllBytes(dir.listFiles()[0].toPath()), "UTF-8");
        assertTrue(written, written.contains("GaldeNixController.run") && written.contains("version: "
                + Utils.getVersion()) && written.contains("channel: " + TestSupport.APP_KEY));
        // Both throwables, the app one and the SDK one, must still reach the handler installed in
        // the static block.
        assertTrue(passedOn.containsAll(Arrays.asList(app, sdk)));
    }

    private static Throwable crash(String className) {
        Throwable e = new IllegalStateException("crash");
        // The single frame decides which class the crash appears to come from, and so whether the
        // agent treats it as an SDK crash.
        e.setStackTrace(new StackTraceElement[]{new StackTraceElement(className, "run", null, 1)});
        return e;
    }
}
