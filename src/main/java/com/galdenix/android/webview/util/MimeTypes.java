/*
 * Guesses a mime type from a URL's file extension: a URL ending in .png gives image/png, and a
 * missing or unknown extension gives null.
 */
package com.galdenix.android.webview.util;

import android.webkit.MimeTypeMap;

/**
 * Mime types of resources whose answer names none.
 */
public final class MimeTypes {

    private MimeTypes() {
    }

    /**
     * @return the mime type of the URL's file extension, or null when unknown
     */
    public static String getMimeTypeFromUrl(String url) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
    }
}
