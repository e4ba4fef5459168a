package com.galdenix.android.webview;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.WebResourceResponse;

/**
 * OkHttpResourceHandler use okhttp to load resource.
 * We can preload by an AsyncTask, and store the resource to some place, then we can provide the
 * right resource for certain URL.
 */
public abstract class OkHttpResourceHandler extends PreLoadTask {

    private OkHttpWebRequester requester;
    private UrlBlackList blackList;

    public OkHttpResourceHandler(UrlBlackList blackList) {
        this.blackList = blackList;
        // The requester shares this blacklist, so URLs it adds are skipped by loadResource on
        // later preloads.
        requester = new OkHttpWebRequester(HybridManager.getInstance().getRuntime());
        requester.setBlackList(blackList);
    }

    @Override
    protected void setBaseUrl(@NonNull String baseUrl) {
        // The page URL becomes the Referer, and its derived Origin, for every preload request.
        requester.setReferer(baseUrl);
    }


    @Nullable
    @Override
    protected WebResourceResponse loadResource(@NonNull String url) {
        // A null result means no preloaded response for this URL.
        if (blackList != null && blackList.isBlocked(url)) {
            return null;
        } else {
            return requester.interceptRequest(url);
        }

    }

}
