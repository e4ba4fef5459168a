/*
 * Defines what JsBridgeWebView calls while a page navigates: a valid message goes to the method
 * for its host (ui, route or resource), and every other URL goes to shouldOverrideUrlLoading, each
 * call with the owning HybridWebView.
 */
package com.galdenix.android.webview.event;

import com.galdenix.android.webview.HybridMessage;
import com.galdenix.android.webview.HybridWebView;

/**
 * Receives the messages a page sends by navigating to a message URL, one method per host, and
 * decides on every other URL the page navigates to.
 */
public interface PageEventListener {

    void handleUiMessage(HybridWebView webView, HybridMessage message);

    void handleRouteMessage(HybridWebView webView, HybridMessage message);

    void handleResourceMessage(HybridWebView webView, HybridMessage message);

    /**
     * @return true when the URL was handled and the view must not load it
     */
    boolean shouldOverrideUrlLoading(HybridWebView webView, String url);
}
