/*
 * Callbacks a HybridWebView reports to its host: page start and finish, title, load errors,
 * progress, new-window requests carrying the result message, page close, and back presses.
 */
package com.galdenix.android.webview;

import android.os.Message;

/**
 * HybridWebViewListener
 */
public interface HybridWebViewListener {

    void onPageStarted(HybridWebView webView);

    void onPageFinished(HybridWebView webView);

    void onReceivedTitle(HybridWebView webView, String title);

    void onReceivedError(HybridWebView webView, int errorCode, String description, String failingUrl);

    void onProgressChanged(HybridWebView webView, int newProgress);

    void onCreateWindow(HybridWebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg);

    void onPageClosed(HybridWebView webView);

    void onBackPressed();
}
