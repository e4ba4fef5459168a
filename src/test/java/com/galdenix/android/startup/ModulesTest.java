/*
 * Checks the statistics and push modules that start from a cached config. Before each test,
 * RemoteConfigTest.CONFIG is written as the served config file and saved into ConfigCache, and
 * only then is the SDK readied. A module that reads the cache at start-up and one that fetches
 * therefore see the same values. The Tracker and AlchemyApp singletons are then inspected for
 * those values. ContextUtils.requestCountry is checked for preferring the SIM country over the
 * network country.
 */
package com.galdenix.android.startup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.galdenix.android.TestSupport;
import com.galdenix.android.internal.config.local.ConfigCache;
import com.galdenix.android.statistic.model.EVBusinessData;
import com.galdenix.android.statistic.model.EVPkgData;
import com.galdenix.android.statistic.model.EVProductData;
import com.galdenix.android.util.ContextUtils;
import com.galdenix.android.util.JsonUtils;
import com.mbs.alchemy.common.AlchemyOptions;
import com.mbs.alchemy.common.AlchemyApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import tracking.sdk.core.api.Tracker;
import tracking.sdk.core.api.TrackerOptions;

/** Jobs 5 and 6: the statistics and push modules on the config the last start cached. */
@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
    private Context context;

    @Before
    public void start() throws Exception {
        // The served file and the local cache hold the same JSON, so start-up values do not depend
        // on which of the two a module reads.
        RemoteConfigTest.writeConfig(RemoteConfigTest.CONFIG);
        new ConfigCache(RuntimeEnvironment.getApplication()).save(JsonUtils.fromJson(RemoteConfigTest.CONFIG, Map.class));
        context = TestSupport.readySdk();
    }

    @Test
    public void statisticsModuleFeedsTheTracker() throws Exception {
        Tracker tracker = Tracker.getInstance();
        // Exactly the three event classes must be registered, no more and no fewer.
        assertEquals(new HashSet<>(Arrays.asList(EVProductData.class.getName(), EVBusinessData.class.getName(),
                EVPkgData.class.getName())), tracker.getRegisteredEvents().keySet());
        TrackerOptions options = tracker.getOptions().get(0);
        // In CONFIG these values are strings ("4096", "30", "45"), so the module must convert them
        // to Long.
        assertEquals(Long.valueOf(4096), options.getMaxSizePerUpload());
        assertEquals(Long.valueOf(30), options.getEventOptions().get(EVBusinessData.class.getName()).getUploadInterval());
        assertEquals(Long.valueOf(45), options.getEventOptions().get(EVPkgData.class.getName()).getUploadInterval());
        // The upload server is the test server's base URL.
        assertEquals(TestSupport.server().getUrl(), options.getServerUrl());
        // A second options entry and a business event with code "0" arrive asynchronously, so both
        // conditions are awaited together.
        TestSupport.await(() -> tracker.getOptions().size() == 2 && tracker.getTrackedEvents().stream().anyMatch(
                e -> e instanceof EVBusinessData && "0".equals(((EVBusinessData) e).getCode())));
        // The second options entry carries a country extra, and a package event for this app must
        // have been tracked.
        assertTrue(tracker.getOptions().get(1).getExtras().containsKey("country"));
        assertTrue(tracker.getTrackedEvents().stream().anyMatch(
                e -> e instanceof EVPkgData && context.getPackageName().equals(((EVPkgData) e).getPackageName())));
    }

    @Test
    public void pushModuleStartsAlchemyWithTheAppId() {
        AlchemyOptions options = AlchemyApp.getOptions();
        assertEquals("push-app", options.getAppId());
        // The app key becomes the push channel, and the host from pushConfigs becomes the server
        // URL.
        assertEquals(TestSupport.APP_KEY, options.getChannel());
        assertEquals("https://push.galdenix.example", options.getServerUrl());
    }

    @Test
    public void countryComesFromTheSimElseTheNetwork() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        // With only the network country set, "fr" comes back upper-cased as "FR"; once a SIM
        // country "de" is also set, it takes precedence and gives "DE".
        telephony.setNetworkCountryIso("fr");
        assertEquals("FR", country(app));
        telephony.setSimCountryIso("de");
        assertEquals("DE", country(app));
    }

    /**
     * requestCountry answers through a callback, so a future collects the value; the five-second
     * limit stops a missing answer from hanging the test.
     */
    private static String country(Context context) throws Exception {
        CompletableFuture<String> country = new CompletableFuture<>();
        ContextUtils.requestCountry(context, country::complete);
        return country.get(5, TimeUnit.SECONDS);
    }
}
