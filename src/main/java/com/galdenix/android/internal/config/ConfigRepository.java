/*
 * Central data access for configuration and placement offers. It combines a network data source,
 * local caches for config and placements, a host info store that is told about failed requests,
 * and an image loader that shares the network client and the placement storage. Every result goes
 * through notifySuccess or notifyFailure, which post to the main looper, so callbacks run on the
 * main thread. Config fetches become a flat name-to-value map that is cached before callers are
 * notified. Placements prefer a valid cached entry, then the network, then any cached entry.
 */
package com.galdenix.android.internal.config;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.galdenix.android.DataActionCallback;
import com.galdenix.android.GaldeNixException;
import com.galdenix.android.creative.image.ImageLoader;
import com.galdenix.android.concurrent.BackgroundExecutor;
import com.galdenix.android.internal.config.local.ConfigCache;
import com.galdenix.android.internal.config.local.HostInfoStore;
import com.galdenix.android.internal.config.local.PlacementCache;
import com.galdenix.android.internal.config.remote.ApiClient;
import com.galdenix.android.internal.config.remote.DataSource;
import com.galdenix.android.internal.config.remote.NetworkDataSource;
import com.galdenix.android.internal.data.model.Config;
import com.galdenix.android.internal.data.model.ConfigResponse;
import com.galdenix.android.internal.data.model.HostInfo;
import com.galdenix.android.internal.data.model.OfferRequest;
import com.galdenix.android.internal.data.model.PlacementResponse;
import com.galdenix.android.statistic.ErrorReporter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigRepository {

    private ConfigCache configCache;
    PlacementCache placementCache;

    private ImageLoader imageLoader;

    DataSource remoteSource;
    HostInfoStore hostInfoStore;
    /**
     * Static, so one main-thread handler is shared by all instances; it is created lazily under
     * the class lock.
     */
    private static Handler mainHandler;

    private static Handler getMainHandler() {
        synchronized (ConfigRepository.class) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
            return mainHandler;
        }
    }

    /**
     * Order matters: hostInfoStore must exist before NetworkDataSource takes it, and
     * placementCache and remoteSource must exist before ImageLoader uses their storage and client.
     */
    public ConfigRepository(Context context, String appKey) {
        hostInfoStore = new HostInfoStore(context);

        ApiClient apiClient = new ApiClient(context, appKey);
        remoteSource = new NetworkDataSource(context, apiClient, appKey, hostInfoStore);
        placementCache = new PlacementCache(context);
        placementCache.setAppKey(appKey);
        imageLoader = new ImageLoader(remoteSource.getClient(), placementCache.getStorage());
        configCache = new ConfigCache(context);
    }

    /**
     * Returns an empty map for a null response or a null or empty config list. Null entries are
     * skipped, and for duplicate names the later entry wins; for example, [a=1, a=2] gives {a=2}.
     */
    private Map<String, Object> toConfigMap(ConfigResponse response) {
        Map<String, Object> result = new HashMap<>();
        if (response == null || response.getConfigs() == null || response.getConfigs().isEmpty()) {
            return result;
        }
        for (Config config : response.getConfigs()) {
            if (config != null) {
                result.put(config.getName(), config.getValue());
            }
        }
        return result;
    }

    public HostInfo getStatisticHost() {
        return hostInfoStore.getHostInfo("statistic");
    }

    /**
     * save runs before the success notification is posted. On failure, the reported code is the
     * GaldeNixException code, else "1", and the config host is marked as failed.
     */
    public void fetchConfig(final DataActionCallback<Map<String, Object>> callback) {
        remoteSource.fetchConfig(new DataActionCallback<ConfigResponse>() {
            @Override
            public void onSucceed(ConfigResponse data) {
                Map<String, Object> convertedData = toConfigMap(data);
                configCache.save(convertedData);
                notifySuccess(callback, convertedData);
                ErrorReporter.report("0", "success");
            }

            @Override
            public void onFailed(Exception error) {
                notifyFailure(callback, error);
                String errorCode = "1";
                if (error instanceof GaldeNixException) {
                    errorCode = String.valueOf(((GaldeNixException) error).getCode());
                }
                ErrorReporter.report(errorCode, error.getMessage());
                hostInfoStore.onRequestFailed("config");
            }
        });
    }

    /**
     * True only when the elapsed time strictly exceeds the interval. For example, an update 13
     * hours ago against the default 12 hours gives true. It needs ConfigController to be
     * initialized, or getInstance throws.
     */
    public boolean isConfigExpired() {
        return (System.currentTimeMillis() - configCache.getLastUpdateTime()) > ConfigController.getInstance().getConfigRefreshInterval();
    }

    public Map<String, Object> getCachedConfig() {
        return this.configCache.load();
    }

    /**
     * The whole lookup runs on the background executor; getValid returns a response only when the
     * cached entry still counts as valid.
     */
    public void fetchPlacement(@NonNull final String placementId, final DataActionCallback<PlacementResponse> callback) {
        BackgroundExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                PlacementResponse response = placementCache.getValid(placementId);
                if (response != null) {
                    notifySuccess(callback, response);
                } else {
                    OfferRequest request = OfferRequest.createDefault(placementId);
                    remoteSource.requestOffers(request, new DataActionCallback<PlacementResponse>() {
                        @Override
                        public void onSucceed(PlacementResponse data) {
                            // A response with a null or empty offer list is reported as a failure
                            // and is not cached.
                            if (data.getOffers() != null && data.getOffers().size() > 0) {
                                // The pid is set to the requested id before the response is cached
                                // and delivered.
                                data.setPid(placementId);
                                placementCache.save(data);
                                notifySuccess(callback, data);
                            } else {
                                notifyFailure(callback, new Exception(String.format("data is empty! data = [%s]", data.getOffers())));
                            }
                        }

                        @Override
                        public void onFailed(Exception error) {
                            // fall back to the cached response when the request fails
                            PlacementResponse cacheData = placementCache.getCached(placementId);
                            // The offer host is marked as failed even when the cache supplies a
                            // result.
                            hostInfoStore.onRequestFailed("offer");
                            if (cacheData != null) {
                                notifySuccess(callback, cacheData);
                            } else {
                                notifyFailure(callback, error);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * With a null callback nothing is posted; the data reaches the callback later on the main
     * thread, not during this call.
     */
    public <T> void notifySuccess(final DataActionCallback<T> callback, final T data) {
        if (callback != null) {
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    callback.onSucceed(data);
                }
            });
        }
    }

    public <T> void notifyFailure(final DataActionCallback<T> callback, final Exception exception) {
        if (callback != null) {
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailed(exception);
                }
            });
        }
    }

    /**
     * Unlike fetchPlacement, this neither switches to the background executor nor reads or writes
     * the placement cache, and an empty offer list is still delivered as success.
     */
    public void fetchMultiOffer(String placementId, List<String> ids, final DataActionCallback<PlacementResponse> callback) {
        final OfferRequest request = OfferRequest.createMultiRequest(placementId, ids);
        remoteSource.requestMultiOffers(request, new DataActionCallback<PlacementResponse>() {
            @Override
            public void onSucceed(PlacementResponse data) {
                // The pid comes from the request built above rather than the raw placementId
                // argument.
                data.setPid(request.getPlacementId());
                notifySuccess(callback, data);
            }

            @Override
            public void onFailed(Exception error) {
                notifyFailure(callback, error);
                hostInfoStore.onRequestFailed("offer");
            }
        });
    }

    public ImageLoader getImageLoader() {
        return this.imageLoader;
    }

}
