/*
 * Turns the SDK's three server calls into ApiClient requests: a GET of the config list and POSTs
 * of an OfferRequest for one offer or for several. Each call reads its base URL from HostInfoStore
 * at the moment it runs, so a host stored later takes effect on the next request. Results reach
 * the caller only through the callback.
 */
package com.galdenix.android.internal.config.remote;

import android.content.Context;

import com.galdenix.android.DataActionCallback;
import com.galdenix.android.internal.config.local.HostInfoStore;
import com.galdenix.android.internal.data.model.ConfigResponse;
import com.galdenix.android.internal.data.model.OfferRequest;
import com.galdenix.android.internal.data.model.PlacementResponse;

import okhttp3.OkHttpClient;

/**
 * The DataSource of the config and offer servers, whose base URLs come from HostInfoStore at each
 * request.
 */
public class NetworkDataSource implements DataSource {
    private final ApiClient apiClient;
    private final HostInfoStore hostInfoStore;

    public NetworkDataSource(Context context, ApiClient apiClient, String appKey, HostInfoStore hostInfoStore) {
        this.apiClient = apiClient;
        this.hostInfoStore = hostInfoStore;
    }

    @Override
    public void fetchConfig(DataActionCallback<ConfigResponse> callback) {
        // The URL is the stored base plus a fixed path, so a base of scheme, host and port with no
        // trailing slash gives a single-slash path. Both offer calls use the "offer" host and
        // differ only in path.
        apiClient.get(hostInfoStore.getHostInfo("config").getUrl() + "/api/configs", ConfigResponse.class, callback);
    }

    @Override
    public void requestOffers(OfferRequest request, DataActionCallback<PlacementResponse> callback) {
        apiClient.post(hostInfoStore.getHostInfo("offer").getUrl() + "/api/offers", request, PlacementResponse.class, callback);
    }

    @Override
    public void requestMultiOffers(OfferRequest request, DataActionCallback<PlacementResponse> callback) {
        apiClient.post(hostInfoStore.getHostInfo("offer").getUrl() + "/api/offers/multi", request, PlacementResponse.class, callback);
    }

    @Override
    public OkHttpClient getClient() {
        return apiClient.getClient();
    }
}
