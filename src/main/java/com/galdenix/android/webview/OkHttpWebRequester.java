/*
 * Loads a resource URL through the runtime's OkHttp client and turns the result into a
 * WebResourceResponse. Each request carries Origin, Referer and User-Agent headers, taken from the
 * base page set by setReferer and from the device user agent. Network answers that succeed, have a
 * body and are not cacheable with no caching headers are added to the UrlBlackList, which
 * OkHttpResourceHandler checks before preloading. The charset comes from the Content-Type header,
 * and a failure or unsuccessful status gives null.
 */
package com.galdenix.android.webview;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceResponse;

import com.galdenix.android.util.ContextUtils;
import com.galdenix.android.webview.util.HeaderUtils;
import com.galdenix.android.webview.util.HttpClientFactory;
import com.galdenix.android.webview.util.MimeTypes;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.cache.CacheStrategy;
import okhttp3.internal.http.HttpHeaders;

public class OkHttpWebRequester {

    /**
     * Used when Content-Type has no charset, or an empty one.
     */
    public static final String defaultCharset = Charset.defaultCharset().name();
    private HybridRuntime runtime;

    private UrlBlackList blackList;
    /**
     * Empty until setReferer runs; getRequestHeaders leaves out empty values, so no Origin or
     * Referer header is sent before then.
     */
    private String origin = "";
    private String referer = "";
    private String userAgent;


    /**
     * Package-private; OkHttpResourceHandler builds it with the runtime from HybridManager.
     */
    OkHttpWebRequester(HybridRuntime runtime) {
        this.runtime = runtime;
        userAgent = ContextUtils.getUserAgent();
    }

    private WebResourceResponse loadResponse(@NonNull Request request) {
        Response response = null;
        try {
            String url = request.url().toString();
            // Favicon requests are never fetched and always give null.
            if (url.endsWith("/favicon.ico")) {
                return null;
            }
            // Runs synchronously on the calling thread, so callers must not be on the UI thread.
            response = runtime.getHttpClient().newCall(request).execute();
            // A non-null cacheResponse means OkHttp answered from its cache, and only network
            // answers are checked for the black list.
            if (response.cacheResponse() != null) {
                logDebug("from disk cache: %s", url);
            } else {
                logDebug("from server: %s", url);
                addToBlackListIfNeeded(request, response, url);
            }

            // A 304 counts as success as well, so a validated cached body is still returned.
            if (response.isSuccessful() || response.code() == 304) {
                WebResourceResponse webResponse = null;
                if (response.body() != null) {
                    String mimeType = null;
                    // Parameters are dropped here, so text/html; charset=utf-8 gives text/html;
                    // without a content type the MIME type is guessed from the URL.
                    MediaType contentType = response.body().contentType();
                    if (contentType != null) {
                        mimeType = contentType.type() + "/" + contentType.subtype();
                    }
                    if (mimeType == null) {
                        mimeType = MimeTypes.getMimeTypeFromUrl(url);
                    }
                    String charset = parseCharset(response.header("content-type"));

                    // The body is read fully into memory, so the stream stays usable after the
                    // finally block closes the response body.
                    webResponse = runtime.buildResponse(mimeType, charset,
                            new ByteArrayInputStream(response.body().bytes()),
                            HeaderUtils.flattenHeaders(response.headers().toMultimap()));

                }
                return webResponse;
            }

        } catch (Exception e) {
            // Any exception is logged and null is returned.
            logError("%s", e.getMessage());
        } finally {
            // Runs on every path, including the early return for a successful response.
            if (response != null && response.body() != null) {
                response.body().close();
            }
        }
        return null;
    }


    /**
     * All five conditions must hold. A URL added here makes OkHttpResourceHandler.loadResource
     * return null for it on later preloads.
     */
    private void addToBlackListIfNeeded(Request request, Response response, String url) {
        if (blackList != null &&  response.isSuccessful()
                && !blackList.isBlocked(url)
                && HttpHeaders.hasBody(response)
                && !isNotCacheable(response, request)) {
            blackList.addToBlackList(url);
            logDebug("add to black list: %s", url);
        }
    }

    /**
     * Refer to okhttp3{@link CacheStrategy#isCacheable(Response, Request)} for more
     *
     * @param response response
     * @param request  request
     * @return true if the response is not cacheable and has neither a cache-control nor a pragma header
     */
    private boolean isNotCacheable(Response response, Request request) {
        return !CacheStrategy.isCacheable(response, request) &&
                TextUtils.isEmpty(response.header("cache-control")) &&
                TextUtils.isEmpty(response.header("pragma"));
    }

    private Map<String, String> getRequestHeaders() {
        Map<String, String> headers = new HashMap<>(3);
        if (!TextUtils.isEmpty(origin)) {
            headers.put("Origin", origin);
        }
        if (!TextUtils.isEmpty(referer)) {
            headers.put("Referer", referer);
        }
        if (!TextUtils.isEmpty(userAgent)) {
            headers.put("User-Agent", userAgent);
        }
        return headers;
    }

    /**
     * Entries in headers1 win on key clashes, and headers1 itself is changed and returned. For
     * {Referer: a} and {Referer: b, X: y}, the result is {Referer: a, X: y}.
     */
    private Map<String, String> mergeHeaders(@NonNull Map<String, String> headers1, @Nullable Map<String, String> headers2) {
        if (headers2 == null) {
            return headers1;
        }
        for (Map.Entry<String, String> entry : headers2.entrySet()) {
            if (!headers1.containsKey(entry.getKey())) {
                headers1.put(entry.getKey(), entry.getValue());
            }
        }
        return headers1;
    }

    /**
     * The header is lowercased, cut from charset onward, and stripped of spaces; the 8 characters
     * of charset= are then skipped. Text/HTML; Charset = UTF-8 becomes charset=utf-8, giving
     * utf-8, which is returned lowercased.
     */
    private String parseCharset(String contentType) {
        String charset = defaultCharset;
        // For "text/html; charset=utf-8"
        if (!TextUtils.isEmpty(contentType)) {
            String lowerCase = contentType.toLowerCase();
            int i = lowerCase.indexOf("charset");
            if (i != -1) {
                contentType = lowerCase.substring(i).replace(" ", "");
                int end = contentType.indexOf(";");
                if (end == -1) end = contentType.length();
                charset = contentType.substring(8, end);
                if (TextUtils.isEmpty(charset)) charset = defaultCharset;
            }
        }
        return charset;
    }

    void setBlackList(UrlBlackList blackList) {
        this.blackList = blackList;
    }


    /**
     * Origin is derived from the referer each time, so the two always belong to the same base
     * page.
     */
    public void setReferer(String referer) {
        this.referer = referer;
        this.origin = HeaderUtils.getOrigin(this.referer);
    }

    public WebResourceResponse interceptRequest(@NonNull String url) {
        Request request = HttpClientFactory.createRequest(url, this.referer, getRequestHeaders());
        return loadResponse(request);
    }


    /**
     * Caller headers only add keys not already set, so they cannot replace Origin, Referer or
     * User-Agent.
     */
    public WebResourceResponse interceptRequest(@NonNull String url, @NonNull Map<String, String> headers) {
        Request request = HttpClientFactory.createRequest(url, this.referer,
                mergeHeaders(getRequestHeaders(), headers));
        return loadResponse(request);
    }


    /**
     * Messages are formatted before being handed to the runtime, so the arguments must match the
     * format string.
     */
    void logDebug(String format, Object... args) {
        runtime.log("Hybrid_OkHttpWebRequester", Log.DEBUG, String.format(format, args));
    }

    void logError(String format, Object... args) {
        runtime.log("Hybrid_OkHttpWebRequester", Log.ERROR, String.format(format, args));
    }

    public String getReferer() {
        return this.referer;
    }

}
