package com.galdenix.android.webview;

/**
 * ResourceProvider
 */
public interface ResourceProvider {

    /**
     * Returns the HybridMessage to serve for the given URL.
     */
    HybridMessage getResource(String url);
}
