/*
 * Module that sets up event tracking: attachContext initialises the tracking platform and
 * registers three event types, and start() turns the fetched statistic config into per-event
 * upload options, starts ErrorReporter with them and then reports the device country. start()
 * passes on the context saved by attachContext, so attach must come first.
 */
package com.galdenix.android.internal;

import android.content.Context;

import com.galdenix.android.internal.config.ConfigController;
import com.galdenix.android.internal.config.DataConfig;
import com.galdenix.android.internal.config.StatisticConfig;
import com.galdenix.android.statistic.ErrorReporter;
import com.galdenix.android.statistic.model.EVBusinessData;
import com.galdenix.android.statistic.model.EVPkgData;
import com.galdenix.android.statistic.model.EVProductData;
import com.galdenix.android.util.ContextUtils;
import com.galdenix.android.util.Utils;
import com.galdenix.android.util.geo.CountryCallback;

import tracking.sdk.core.api.DataOption;
import tracking.sdk.core.api.Tracker;
import tracking.sdk.core.api.TrackerOptions;
import tracking.sdk.platform.env.AppContext;
import tracking.sdk.platform.env.Environment;

public class StatisticsModule implements Module {

    private Context context;
    private final String appKey;

    public StatisticsModule(String appKey) {
        this.appKey = appKey;
    }

    /**
     * Works through a callback from ContextUtils; when the country arrives the tracker options are
     * updated with the app key, SDK version and a country extra, a null country being sent as an
     * empty string.
     */
    public static void reportCountry(Context context, final String appKey) {
        ContextUtils.requestCountry(context, new CountryCallback.Listener() {
            @Override
            public void onCountry(String country) {
                if (country == null) {
                    country = "";
                }
                Tracker.getInstance().updateOptions(TrackerOptions.newBuilder()
                        .appKey(appKey)
                        .version(Utils.getVersion())
                        .extra("country", country)
                        .build());
            }
        });
    }

    @Override
    public void attachContext(Context context) {
        AppContext.init(context);
        this.context = context;
        Environment.init();
        Tracker tracker =
                Tracker.init("ecpUrRwOkcwXolh3s2NxePTjA==", "YOUR_TRACKER_APP_KEY");
        // Each event type is registered under its class name, the same key start() uses in
        // eventOption, so each type gets its own options.
        tracker.registerEvent(EVProductData.class.getName(), EVProductData.class);
        tracker.registerEvent(EVBusinessData.class.getName(), EVBusinessData.class);
        tracker.registerEvent(EVPkgData.class.getName(), EVPkgData.class);
    }

    @Override
    public void start() {
        // This config comes from the fetch that GaldeNixController waits for before attaching
        // modules.
        StatisticConfig statisticConfig = ConfigController.getInstance().getStatisticConfig();
        DataConfig evBusinessDataConfig = statisticConfig.getEvBusinessDataConfig();
        // The three event types get options built the same way, each from its own DataConfig:
        // stashed file count, per-file size limit and upload interval.
        DataOption evBusinessDataOption = DataOption.newBuilder()
                .keepStashedFileCount(evBusinessDataConfig.getKeepStashedFileCount(null))
                .maxPerFileSize(evBusinessDataConfig.getMaxPerFileSize(null))
                .uploadInterval(evBusinessDataConfig.getUploadInterval(null))
                .build();

        DataConfig evProductDataConfig = statisticConfig.getEvProductDataConfig();
        DataOption evProductDataOption = DataOption.newBuilder()
                .keepStashedFileCount(evProductDataConfig.getKeepStashedFileCount(null))
                .maxPerFileSize(evProductDataConfig.getMaxPerFileSize(null))
                .uploadInterval(evProductDataConfig.getUploadInterval(null))
                .build();

        DataConfig pkgDataConfig = statisticConfig.getPkgDataConfig();
        DataOption pkgDataOption = DataOption.newBuilder()
                .keepStashedFileCount(pkgDataConfig.getKeepStashedFileCount(null))
                .maxPerFileSize(pkgDataConfig.getMaxPerFileSize(null))
                .uploadInterval(pkgDataConfig.getUploadInterval(null))
                .build();

        // Upload size, schedule interval and server URL apply to the whole tracker; the server URL
        // comes from ConfigController's host URL.
        TrackerOptions options = TrackerOptions.newBuilder()
                .appKey(appKey)
                .maxSizePerUpload(statisticConfig.getMaxSizePerUpload(null))
                .eventOption(EVBusinessData.class.getName(), evBusinessDataOption)
                .eventOption(EVProductData.class.getName(), evProductDataOption)
                .eventOption(EVPkgData.class.getName(), pkgDataOption)
                .scheduleInterval(statisticConfig.getScheduleInterval(null))
                .version(Utils.getVersion())
                .serverUrl(ConfigController.getInstance().getHostUrl())
                .build();
        ErrorReporter.init(options);
        // Package info is switched on after init and before start, and only when the config
        // enables it.
        if (ConfigController.getInstance().isPkgInfoEnabled()) {
            ErrorReporter.enablePkgInfo();
        }
        ErrorReporter.start();
        reportCountry(context, appKey);
    }
}
