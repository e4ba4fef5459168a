/*
 * Pairs a page URL with the resource URLs to preload for it; PreLoadTask reads only the first
 * request it is given. Both fields are final, and the list is kept as passed in.
 */
package com.galdenix.android.webview;

import java.util.List;

/**
 * PreLoadRequest
 */
public class PreLoadRequest {
    private final String url;
    private final List<String> resourceUrls;


    public PreLoadRequest(String url, List<String> resourceUrls) {
        this.url = url;
        this.resourceUrls = resourceUrls;
    }

    public String getUrl() {
        return url;
    }

    public List<String> getResourceUrls() {
        return resourceUrls;
    }

    /**
     * Equal when both URLs and both lists match, with null matching null. List equality is
     * order-sensitive, so [a, b] differs from [b, a].
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PreLoadRequest)) return false;

        PreLoadRequest that = (PreLoadRequest) o;

        if (getUrl() != null ? !getUrl().equals(that.getUrl()) : that.getUrl() != null)
            return false;
        return getResourceUrls() != null ? getResourceUrls().equals(that.getResourceUrls()) : that.getResourceUrls() == null;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal requests hash alike.
        int result = getUrl() != null ? getUrl().hashCode() : 0;
        result = 31 * result + (getResourceUrls() != null ? getResourceUrls().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Only the page URL, so two requests with different resource lists print the same.
        return url;
    }
}
