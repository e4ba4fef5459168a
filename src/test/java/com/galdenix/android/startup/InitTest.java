/*
 * Runs GaldeNixController.init three times on the one singleton and records every outcome in a
 * shared list, so the order of the entries shows which start failed and where success was
 * delivered. callback() adds the exception message on failure, and "main" or "other" on success
 * depending on the current looper. The steps depend on each other. The empty key fails first. A
 * cached push config and a context with a failing content resolver then make the next start fail.
 * Only after readySdk do a further init and whenReady both report success.
 */
package com.galdenix.android.startup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import com.galdenix.android.ActionCallback;
import com.galdenix.android.TestSupport;
import com.galdenix.android.internal.GaldeNixController;
import com.galdenix.android.internal.config.local.ConfigCache;
import com.galdenix.android.push.PushManager;
import com.galdenix.android.util.JsonUtils;
import com.mbs.alchemy.common.AlchemyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Job 1: start-up through GaldeNixController, an empty key first. */
@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    public void emptyKeyFailsThenInitRunsToReadyForEveryCaller() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GaldeNixController sdk = GaldeNixController.getInstance();
        List<String> results = new ArrayList<>();
        sdk.init(context, "", callback(results));
        // The first entry is the failure message of the empty key, which must name applicationKey;
        // the SDK must not be ready afterwards.
        TestSupport.await(() -> results.size() == 1);
        assertTrue(results.get(0), results.get(0).contains("applicationKey"));
        assertFalse(sdk.isReady());

        // the previous start cached push as off
        new ConfigCache(context).save(JsonUtils.fromJson(
                "{\"pushConfigs\":{\"isPushEnabled\":false,\"appId\":\"push-app\"}}", Map.class));
        // a start whose last step fails ends FAILED and tells its caller
        TestSupport.pointAt(context, TestSupport.server().getUrl());
        // The wrapper throws from getContentResolver, so the start step that asks for it fails,
        // and its message comes back through onFailed.
        sdk.init(new ContextWrapper(context) {
            @Override
            public ContentResolver getContentResolver() {
                throw new IllegalStateException("provider gone");
            }
        }, TestSupport.APP_KEY, callback(results));
        TestSupport.await(() -> results.size() == 2);
        assertEquals("provider gone", results.get(1));
        // readySdk brings the singleton to ready with the plain application context.
        TestSupport.readySdk();
        assertTrue(sdk.isReady());
        // Once the SDK is ready, a further init and a whenReady registration each add one success,
        // so the list reaches four entries.
        sdk.init(context, TestSupport.APP_KEY, callback(results));
        sdk.whenReady(callback(results));
        TestSupport.await(() -> results.size() == 4);
        // The main looper is idled so that anything posted during start-up runs before the final
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        // Both successes must have arrived on the main looper, after the two failure messages.
        assertEquals(Arrays.asList(results.get(0), "provider gone", "main", "main"), results);
        // With push cached as off, AlchemyApp must not have received options, yet the push
        // notification channel must still exist.
        assertNull(AlchemyApp.getOptions());
        assertNotNull(context.getSystemService(NotificationManager.class)
                .getNotificationChannel(PushManager.CHANNEL_ID));
    }

    private static ActionCallback callback(List<String> results) {
        return new ActionCallback() {
            @Override
            public void onSucceed() {
                results.add(Looper.myLooper() == Looper.getMainLooper() ? "main" : "other");
            }

            @Override
            public void onFailed(Exception e) {
                results.add(e.getMessage());
            }
        };
    }
}
