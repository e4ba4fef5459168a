/*
 * Built only through its two factories, an OfferRequest is the immutable body posted to the offer
 * server: createDefault leaves ids null, and createMultiRequest keeps the given list.
 */
package com.galdenix.android.internal.data.model;

import java.util.List;

/**
 * The body of an offer request: a placement, and for the multi request the ids (tags) wanted, one
 * offer each.
 */
public class OfferRequest {
    private final String placementId;
    private final List<String> ids;

    private OfferRequest(String placementId, List<String> ids) {
        this.placementId = placementId;
        this.ids = ids;
    }

    public static OfferRequest createDefault(String placementId) {
        return new OfferRequest(placementId, null);
    }

    /**
     * The list is stored as given and not copied, so changing it afterwards changes this request.
     */
    public static OfferRequest createMultiRequest(String placementId, List<String> ids) {
        return new OfferRequest(placementId, ids);
    }

    public String getPlacementId() {
        return placementId;
    }
}
