/*
 * Creates the disk-cached OkHttp client and the GET requests the hybrid runtime sends on behalf of
 * pages.
 */
package com.galdenix.android.webview.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.Map;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Builds the OkHttp client of the hybrid runtime and the requests it makes for pages.
 */
public final class HttpClientFactory {

    /**
     * 50 MiB, which is 52,428,800 bytes, the most the disk cache may hold.
     */
    private static final long CACHE_SIZE = 50L * 1024 * 1024;

    private HttpClientFactory() {
    }

    /**
     * @return a client that keeps answers in a disk cache in cacheDir
     */
    public static OkHttpClient create(Context context, File cacheDir) {
        return new OkHttpClient.Builder().cache(new Cache(cacheDir, CACHE_SIZE)).build();
    }

    /**
     * A GET of url with the page's URL as Referer (when known) and the given headers.
     */
    public static Request createRequest(String url, String referer, Map<String, String> headers) {
        Request.Builder builder = new Request.Builder().url(url);
        if (!TextUtils.isEmpty(referer)) {
            builder.header("Referer", referer);
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // header replaces any earlier value with the same name, so a Referer in headers wins
            // over the referer argument. headers must not be null.
            builder.header(header.getKey(), header.getValue());
        }
        return builder.build();
    }
}
