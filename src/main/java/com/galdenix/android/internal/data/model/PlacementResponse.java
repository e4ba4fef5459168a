/*
 * Holds one parsed offer answer; ttl is 0 and offers is null when they are missing. pid is the
 * only field with a setter, so it can be filled in after parsing.
 */
package com.galdenix.android.internal.data.model;

import java.util.List;

/**
 * The offers of one placement, and how many seconds the server lets the answer be reused.
 */
public class PlacementResponse {
    private String pid;
    private long ttl;
    private List<Offer> offers;

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public long getTtl() {
        return ttl;
    }

    public List<Offer> getOffers() {
        return offers;
    }
}
