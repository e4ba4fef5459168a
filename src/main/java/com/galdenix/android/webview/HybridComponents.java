/*
 * Groups the collaborators a hybrid web view is bound with: a per-URL message factory, page
 * callbacks, a cache provider and a provider of page events for statistics.
 */
package com.galdenix.android.webview;

import android.support.annotation.NonNull;

import com.galdenix.android.webview.cache.CacheProvider;
import com.galdenix.android.webview.event.PageEventListener;

/**
 * config for webview
 */

public interface HybridComponents {

    @NonNull
    MessageFactory getMessageFactory();

    @NonNull
    HybridWebViewListener getListener();

    @NonNull
    CacheProvider getCacheProvider();//缓存实现的提供者

    @NonNull
    PageEventListener getStatisticsProvider(); //埋点事件提供者

}
