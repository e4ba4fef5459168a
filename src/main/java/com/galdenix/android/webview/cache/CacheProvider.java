/*
 * Lets the hybrid layer serve page resources from its own store. JsBridgeWebView calls it only for
 * GET requests, passing the owning HybridWebView.
 */
package com.galdenix.android.webview.cache;

import android.support.annotation.Nullable;
import android.webkit.WebResourceResponse;

import com.galdenix.android.webview.HybridWebView;

import java.util.Map;

/**
 * Answers the resource requests of a page; null lets the WebView load the resource itself.
 */
public interface CacheProvider {

    @Nullable
    WebResourceResponse shouldInterceptRequest(HybridWebView webView, String url, @Nullable Map<String, String> headers);
}
