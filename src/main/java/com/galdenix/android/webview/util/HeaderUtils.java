/*
 * Static helpers that reshape headers and URLs for the hybrid layer's own requests.
 */
package com.galdenix.android.webview.util;

import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTP header helpers of the hybrid layer.
 */
public final class HeaderUtils {

    private HeaderUtils() {
    }

    /**
     * One value a header: the values of a repeated header are joined with commas.
     */
    public static Map<String, String> flattenHeaders(Map<String, List<String>> headers) {
        Map<String, String> result = new HashMap<>(headers.size());
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            // A header with the values a and b becomes "a,b"; one with an empty list becomes an
            // empty string.
            result.put(entry.getKey(), TextUtils.join(",", entry.getValue()));
        }
        return result;
    }

    /**
     * @return scheme://host[:port] of the URL, or "" when it has no scheme or host
     */
    public static String getOrigin(String url) {
        Uri uri = Uri.parse(url);
        if (TextUtils.isEmpty(uri.getScheme()) || TextUtils.isEmpty(uri.getHost())) {
            return "";
        }
        // getPort is -1 when the URL names no port, so only an explicit port such as 8080 is
        // appended, as ":8080".
        return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
    }
}
