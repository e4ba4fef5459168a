/*
 * Wraps one base URL; callers append paths that start with a slash, so the URL should not end with
 * one.
 */
package com.galdenix.android.internal.data.model;

/**
 * The base URL of one of the SDK's servers.
 */
public class HostInfo {
    private final String url;

    public HostInfo(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
