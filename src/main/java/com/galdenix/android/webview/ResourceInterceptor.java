/*
 * Answers intercepted WebView requests by first asking HybridManager's preloaded memory cache and,
 * on a miss, fetching through an OkHttpWebRequester built on the runtime. prefetch keeps the
 * requester's referer set to the page currently shown, and HybridManager calls it on every title
 * callback.
 */
package com.galdenix.android.webview;

import android.support.annotation.NonNull;
import android.webkit.URLUtil;
import android.webkit.WebResourceResponse;

import java.util.Map;

/**
 * Hybrid资源拦截器类，负责拦截网络资源，处理缓存、请求
 *
 */
public class ResourceInterceptor {

    private OkHttpWebRequester fetcher;

    public ResourceInterceptor(@NonNull HybridRuntime runtime) {
        this.fetcher = new OkHttpWebRequester(runtime);
    }

    /**
     * 从预加载缓存中获取资源
     *
     * @param webUrl webUrl
     * @return WebResourceResponse
     */
    private WebResourceResponse getFromMemory(String webUrl) {
        WebResourceResponse response = HybridManager.getInstance().loadResource(webUrl);
        // Memory hits are logged at debug level; a miss returns null and falls through to the
        // network.
        if (response != null) {
            fetcher.logDebug("from memory cache: %s", webUrl);
        }
        return response;
    }

    /**
     * 记录当前页面url作为referer
     *
     * @param url 请求url
     */
    public void prefetch(String url) {
        // 过滤非网络请求
        if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) {
            // Non-http(s) URLs such as about:blank leave the current referer unchanged.
            return;
        }

        // A repeated URL, as from several title updates on one page, skips resetting the referer.
        if (fetcher.getReferer().equals(url)) {
            return;
        }

        fetcher.setReferer(url);
    }

    /**
     * 拦截资源
     *
     * @param url 请求url
     */
    public final WebResourceResponse intercept(String url) {
        WebResourceResponse r = getFromMemory(url);
        if (r == null) {
            r = fetcher.interceptRequest(url);
        }
        return r;
    }

    /**
     * 拦截资源
     *
     * @param url     请求url
     * @param headers 请求headers
     */
    public final WebResourceResponse interceptWithHeaders(String url, @NonNull Map<String, String> headers) {
        WebResourceResponse r = getFromMemory(url);
        if (r == null) {
            r = fetcher.interceptRequest(url, headers);
        }
        return r;
    }
}
