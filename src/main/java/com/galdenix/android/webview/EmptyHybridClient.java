/*
 * Implements every HybridWebViewListener callback as a no-op. HybridManager holds one as its
 * default client and falls back to it when setClient receives null. While no real client is
 * attached, the page, title, error, progress, window, close and back events the manager forwards
 * are simply dropped.
 */
package com.galdenix.android.webview;

import android.os.Message;

/**
 * 该类用于避免使用{@link HybridManager#onPageFinished(HybridWebView)}等回调
 * 时，其内部的{@link HybridManager#currentClient}为{@code null}的情况。
 *
 */
public class EmptyHybridClient implements HybridWebViewListener {

    @Override
    public void onPageStarted(HybridWebView view) {

    }

    @Override
    public void onPageFinished(HybridWebView view) {

    }

    @Override
    public void onReceivedTitle(HybridWebView view, String title) {

    }

    @Override
    public void onReceivedError(HybridWebView view, int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onProgressChanged(HybridWebView view, int newProgress) {

    }

    @Override
    public void onCreateWindow(HybridWebView view, boolean isDialog,
                               boolean isUserGesture, Message resultMsg) {

    }

    @Override
    public void onPageClosed(HybridWebView view) {

    }

    @Override
    public void onBackPressed() {

    }

}
