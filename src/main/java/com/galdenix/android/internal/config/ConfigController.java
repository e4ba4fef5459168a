/*
 * Holds one process-wide RemoteConfig, fills it from the repository's cache or from a network
 * fetch, and exposes typed settings read from it. init must run before getInstance, which throws
 * otherwise. The repository given to init is kept in a static field and used by fetchConfig and
 * getHostUrl. Each load replaces the whole value map rather than merging into it. Getters fall
 * back to built-in defaults when a key is absent or its value has an unexpected type.
 */
package com.galdenix.android.internal.config;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.galdenix.android.DataActionCallback;
import com.galdenix.android.TDLog;
import com.galdenix.android.concurrent.BackgroundExecutor;
import com.galdenix.android.util.JsonUtils;

import java.util.Map;

public class ConfigController {
    /**
     * volatile so that the unlocked null check in init and getInstance sees a fully constructed
     * instance.
     */
    private static volatile ConfigController instance;
    private static ConfigRepository repository;
    private RemoteConfig config;

    public static void init(@NonNull Context context, @NonNull ConfigRepository repo) {
        if (instance == null) {
            synchronized (ConfigController.class) {
                if (instance == null) {
                    instance = new ConfigController(context);
                }
            }
        }
        // Assigned on every call and outside the lock, so a later init swaps the repository while
        // keeping the existing instance.
        repository = repo;
    }

    public static ConfigController getInstance() {
        if (instance != null) {
            return instance;
        }
        throw new RuntimeException("init TDConfigController first!!");
    }

    private ConfigController(Context context) {
        config = new RemoteConfig();
    }

    private RemoteConfig getConfig() {
        return config;
    }

    /**
     * With force false, cached values are applied and the callback runs on the calling thread.
     * With force true, the repository delivers its result through the main-thread handler, so
     * setValues and the caller's callback both run there.
     */
    public void fetchConfig(final boolean force, @Nullable final DataActionCallback<RemoteConfig> callback) {
        if (!force) {
            config.setValues(repository.getCachedConfig());
            if (callback != null) {
                callback.onSucceed(config);
            }
            return;
        }

        repository.fetchConfig(new DataActionCallback<Map<String, Object>>() {
            @Override
            public void onSucceed(Map<String, Object> data) {
                config.setValues(data);
                if (callback != null) {
                    callback.onSucceed(config);
                }
            }

            @Override
            public void onFailed(Exception error) {
                TDLog.e("failed to get Configs.");
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    public void refreshAsync(final boolean force) {
        BackgroundExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                fetchConfig(force, null);
            }
        });
    }

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
     */
    public long getHostRefreshInterval() {
        return getConfig().getLong("hostRefreshInterval", 24 * 60 * 60 * 1000);
    }

    /**
     * Default of 43,200,000 ms (12 hours); ConfigRepository.isConfigExpired compares cache age
     * against this.
     */
    public long getConfigRefreshInterval() {
        return getConfig().getLong("configRefreshInterval", 12 * 60 * 60 * 1000);
    }

    public StatisticConfig getStatisticConfig() {
        return new StatisticConfig(getConfig().get("statisticConfig"));
    }

    /**
     * Defaults are set first and server values are laid over them. Host and appId are replaced
     * only when non-empty, but the enabled flag is always taken from the server object. For
     * example, a server map of {"host":""} keeps the default host and turns push off.
     */
    public PushConfig getPushConfig() {
        PushConfig pushConfig = new PushConfig();
        pushConfig.setHost("https://push.service.example/api");
        pushConfig.setPushEnabled(true);
        Object configs = getConfig().get("pushConfigs");
        if (!(configs instanceof Map)) {
            return pushConfig;
        }
        // Round-trips through JSON to turn the untyped map into a PushConfig.
        PushConfig serverSide = JsonUtils.fromJson(JsonUtils.toJson(configs), PushConfig.class);
        if (serverSide == null) {
            return pushConfig;
        }
        if (!TextUtils.isEmpty(serverSide.getHost())) {
            pushConfig.setHost(serverSide.getHost());
        }
        if (!TextUtils.isEmpty(serverSide.getAppId())) {
            pushConfig.setAppId(serverSide.getAppId());
        }
        pushConfig.setPushEnabled(serverSide.isPushEnabled());
        return pushConfig;
    }

    public boolean isOpenWithSystemBrowser() {
        return getConfig().getBoolean("isOpenWithSystemBrowser", false);
    }

    public boolean isPkgInfoEnabled() {
        return getConfig().getBoolean("isPkgInfoEnabled", false);
    }

    /**
     * Reads from the repository's host store, not from the remote config values.
     */
    public String getHostUrl() {
        return repository.getStatisticHost().getUrl();
    }
}
