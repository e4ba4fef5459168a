/*
 * Follows ConfigController through fetch, cache, failure and refresh on the singleton readied by
 * TestSupport. CONFIG is written with single quotes and becomes JSON by replacing them with double
 * quotes. writeConfig stores it as config.json under TestSupport.root(), and rewriting that file
 * changes what the next fetch returns. Each failure step repoints the hosts and waits until the
 * "config" entry leaves galdenix_hosts, which marks the end of that attempt. It then checks that
 * the old values are kept and which EVBusinessData code was tracked.
 */
package com.galdenix.android.startup;

import static com.galdenix.android.TestSupport.await;
import static org.junit.Assert.*;

import android.content.Context;

import com.galdenix.android.TestSupport;
import com.galdenix.android.internal.GaldeNixController;
import com.galdenix.android.internal.config.ConfigController;
import com.galdenix.android.internal.config.local.ConfigCache;
import com.galdenix.android.statistic.model.EVBusinessData;
import com.galdenix.android.util.JsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import tracking.sdk.core.api.Tracker;

/** Job 2: the remote config (alone in its class, so its context is the SDK's). */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    /**
     * configRefreshInterval is a number while the statisticConfig values are strings; the test
     * expects both read as numbers.
     */
    static final String CONFIG = ("{'configRefreshInterval':1500,'isOpenWithSystemBrowser':true,"
            + "'isPkgInfoEnabled':true,'statisticConfig':{'maxSizePerUpload':'4096',"
            + "'evBusinessDataConfig':{'uploadInterval':'30'},'pkgDataConfig':{'uploadInterval':'45'}},'pushConfigs':{'isPushEnabled':true,"
            + "'appId':'push-app','host':'https://push.galdenix.example'}}").replace('\'', '"');

    static void writeConfig(String json) throws Exception {
        Files.write(new File(TestSupport.root(), "config.json").toPath(), json.getBytes("UTF-8"));
    }

    @Test
    public void configIsFetchedCachedKeptOnFailureAndRefreshedWhenOld() throws Exception {
        writeConfig(CONFIG);
        Context context = TestSupport.readySdk();
        ConfigController config = ConfigController.getInstance();
        await(config::isOpenWithSystemBrowser); // fetched after READY
        assertEquals(Long.valueOf(4096), config.getStatisticConfig().getMaxSizePerUpload(null));
        assertEquals(Long.valueOf(30), config.getStatisticConfig().getEvBusinessDataConfig().getUploadInterval(null));
        assertEquals("push-app", config.getPushConfig().getAppId());
        assertTrue(config.isPkgInfoEnabled());
        assertEquals(1500, config.getConfigRefreshInterval());
        // The cache must hold exactly the fetched JSON; it is compared as parsed maps, so key
        // order does not matter.
        assertEquals(JsonUtils.fromJson(CONFIG, Map.class), new ConfigCache(context).load());

        String url = TestSupport.server().getUrl();
        // The /down path makes the fetch end with HTTP status 404, which the tracked business
        // event must carry as its code.
        TestSupport.pointAt(context, url + "/down");
        config.refreshAsync(true);
        // The "config" host entry disappearing marks that the failed refresh has finished.
        await(() -> !context.getSharedPreferences("galdenix_hosts", 0).contains("config"));
        // A failed fetch keeps the values from the previous successful one.
        assertEquals("push-app", config.getPushConfig().getAppId());
        assertTrue(Tracker.getInstance().getTrackedEvents().stream().anyMatch(
                e -> e instanceof EVBusinessData && "404".equals(((EVBusinessData) e).getCode())));

        // a connection failure carries no status, so it is not counted as "0"
        TestSupport.pointAt(context, TestSupport.closedUrl());
        config.refreshAsync(true);
        await(() -> !context.getSharedPreferences("galdenix_hosts", 0).contains("config"));
        // The connection failure is tracked with code "1" and a message that mentions the
        // connection.
        assertTrue(Tracker.getInstance().getTrackedEvents().stream().anyMatch(e -> e instanceof EVBusinessData
                && "1".equals(((EVBusinessData) e).getCode()) && ((EVBusinessData) e).getMsg().contains("connect")));

        TestSupport.pointAt(context, url);
        // Flipping isOpenWithSystemBrowser to false in the served file makes the next applied
        // fetch visible.
        writeConfig(CONFIG.replace("Browser\":true", "Browser\":false"));
        config.refreshAsync(true);
        await(() -> !config.isOpenWithSystemBrowser());
        // The file is restored, so a later refetch flips the flag back to true, which the final
        // wait detects.
        writeConfig(CONFIG);
        int fetches = TestSupport.server().getRequestCount("/api/configs");
        GaldeNixController.getInstance().onResume(context); // the cache is fresh
        // The pause gives a fetch started by mistake time to reach the server before the count is
        // compared.
        Thread.sleep(300);
        assertEquals(fetches, TestSupport.server().getRequestCount("/api/configs"));
        // Together with the earlier pause, about 1800 ms have passed, more than the configured
        // 1500, so the next onResume must refetch.
        Thread.sleep(1500);
        GaldeNixController.getInstance().onResume(context); // older than configRefreshInterval
        await(config::isOpenWithSystemBrowser);
    }
}
