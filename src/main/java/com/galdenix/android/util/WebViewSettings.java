/*
 * Applies the shared WebView settings in one place so that every hybrid view behaves alike.
 */
package com.galdenix.android.util;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The settings every hybrid WebView runs with.
 */
public final class WebViewSettings {

    private WebViewSettings() {
    }

    /**
     * Turns JavaScript and DOM storage on.
     *
     * @param multipleWindows whether pages may open new windows (delivered through onCreateWindow)
     */
    public static void configure(WebView webView, boolean multipleWindows) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(multipleWindows);
        // Both follow the flag, so with true a script's window.open reaches onCreateWindow even
        // without a user gesture.
        settings.setJavaScriptCanOpenWindowsAutomatically(multipleWindows);
    }
}
