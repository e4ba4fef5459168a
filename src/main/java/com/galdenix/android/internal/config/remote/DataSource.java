/*
 * Source from which configs and placement offers are fetched, with single-offer and multi-offer
 * requests and access to the HTTP client in use.
 */
package com.galdenix.android.internal.config.remote;

import com.galdenix.android.DataActionCallback;
import com.galdenix.android.internal.data.model.ConfigResponse;
import com.galdenix.android.internal.data.model.OfferRequest;
import com.galdenix.android.internal.data.model.PlacementResponse;

import okhttp3.OkHttpClient;

/**
 * Where configs and offers come from. Callbacks run off the caller's thread.
 */
public interface DataSource {
    void fetchConfig(DataActionCallback<ConfigResponse> callback);

    /**
     * Answers with one placement response; the multi variant below asks for one offer per id in
     * the request.
     */
    void requestOffers(OfferRequest request, DataActionCallback<PlacementResponse> callback);

    /** One offer per id of the request. */
    void requestMultiOffers(OfferRequest request, DataActionCallback<PlacementResponse> callback);

    OkHttpClient getClient();
}
