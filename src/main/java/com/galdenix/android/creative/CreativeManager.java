/*
 * Picks the first offer of a placement response, loads that offer's image through the repository's
 * image loader and answers with a CreativeView built from both. Any other offers in the response
 * are ignored.
 */
package com.galdenix.android.creative;

import android.content.Context;
import android.graphics.Bitmap;

import com.galdenix.android.DataActionCallback;
import com.galdenix.android.GaldeNixException;
import com.galdenix.android.internal.config.ConfigRepository;
import com.galdenix.android.internal.data.model.Offer;
import com.galdenix.android.internal.data.model.PlacementResponse;

/**
 * Turns a placement response into a CreativeView showing its first offer.
 */
public class CreativeManager {
    private final ConfigRepository repository;

    public CreativeManager(ConfigRepository repository) {
        this.repository = repository;
    }

    /**
     * Loads the first offer's image and answers with a view of it on the main thread; no offer or
     * a failed image is onFailed.
     */
    public void loadCreative(PlacementResponse response, final Context context, final DataActionCallback<CreativeView> callback) {
        // A null response, a null offer list or an empty list fails at once on the caller's
        // thread, before any loading starts.
        if (response == null || response.getOffers() == null || response.getOffers().isEmpty()) {
            callback.onFailed(new GaldeNixException(new Throwable("the response has no offer")));
            return;
        }
        final Offer offer = response.getOffers().get(0);
        repository.getImageLoader().load(offer.getImageUrl(), new DataActionCallback<Bitmap>() {
            @Override
            public void onSucceed(Bitmap bitmap) {
                // The image loader answers on the main thread, so the view is built there.
                callback.onSucceed(new CreativeView(context, offer, bitmap));
            }

            @Override
            public void onFailed(Exception e) {
                callback.onFailed(e);
            }
        });
    }
}
