/*
 * Immutable value naming a placement id and an optional array of tags; the one-argument
 * constructor leaves tags null.
 */
package com.galdenix.android.creative;

/**
 * What the app asks GaldeNixController.loadCreative for: a placement id, and optionally tags that
 * ask for one offer each in a single request.
 */
public class CreativeRequest {
    private final String pid;
    /**
     * The array is kept as passed, so later changes the caller makes to it show through tags().
     */
    private final String[] tags;

    public CreativeRequest(String pid) {
        this(pid, null);
    }

    public CreativeRequest(String pid, String[] tags) {
        this.pid = pid;
        this.tags = tags;
    }

    public String pid() {
        return pid;
    }

    /** The tags, null for a single placement. */
    public String[] tags() {
        return tags;
    }
}
