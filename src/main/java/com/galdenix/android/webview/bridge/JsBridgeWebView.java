/*
 * Connects a bridge WebView to a HybridWebView and its HybridComponents. Every client callback
 * passes the owner in place of the raw WebView, so the components never see this view. The flag
 * available records whether destroy has run, and the other public methods are thin wrappers over
 * WebView calls.
 */
package com.galdenix.android.webview.bridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.galdenix.android.hybrid.jsbridge.core.BridgeWebView;
import com.galdenix.android.webview.HybridComponents;
import com.galdenix.android.webview.HybridMessage;
import com.galdenix.android.webview.HybridWebView;
import com.galdenix.android.webview.HybridWebViewListener;
import com.galdenix.android.webview.event.PageEventListener;

/**
 * The WebView inside a {@link HybridWebView}: routes its page's messages, requests and events to
 * the components it is bound to.
 */
public class JsBridgeWebView extends BridgeWebView {

    /**
     * Starts true, and only destroy sets it false; nothing sets it back.
     */
    private boolean available = true;

    public JsBridgeWebView(Context context) {
        super(context);
    }

    /**
     * Sets the clients: a URL that makes a valid message goes to the components' PageEventListener
     * by its host, any other URL to its shouldOverrideUrlLoading; requests to the CacheProvider;
     * page events to the HybridWebViewListener, each with owner as the view.
     */
    public void bind(final HybridWebView owner, final HybridComponents components) {
        // The listener and event handler are read once here, so changes to components after bind
        // do not reach these clients. The message factory and CacheProvider are read on each call,
        // so changes to them do.
        final HybridWebViewListener listener = components.getListener();
        final PageEventListener events = components.getStatisticsProvider();
        setWebViewClient(new BridgeClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                HybridMessage message = components.getMessageFactory().createMessage(url);
                // A URL that yields no message, or an invalid one, is left to the event handler,
                // whose answer decides whether the view loads it.
                if (message == null || !message.isValid()) {
                    return events.shouldOverrideUrlLoading(owner, url);
                }
                if ("ui".equals(message.getHost())) {
                    events.handleUiMessage(owner, message);
                } else if ("route".equals(message.getHost())) {
                    events.handleRouteMessage(owner, message);
                } else if ("resource".equals(message.getHost())) {
                    events.handleResourceMessage(owner, message);
                }
                // A valid message with any other host is dropped, but it still returns true so the
                // view never loads the message URL.
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Only a GET can be fetched again: the WebView does not hand over request bodies.
                if (!"GET".equalsIgnoreCase(request.getMethod())) {
                    return null;
                }
                // A null from the provider lets the WebView load the resource itself.
                return components.getCacheProvider().shouldInterceptRequest(owner, request.getUrl().toString(),
                        request.getRequestHeaders());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                listener.onPageStarted(owner);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // BridgeClient's own handling runs before the listener is told.
                super.onPageFinished(view, url);
                listener.onPageFinished(owner);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                listener.onReceivedError(owner, errorCode, description, failingUrl);
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                listener.onReceivedTitle(owner, title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                listener.onProgressChanged(owner, newProgress);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Returning true tells the WebView a window is being made, so the listener must
                // complete resultMsg with a new WebView for the page's request to go on.
                listener.onCreateWindow(owner, isDialog, isUserGesture, resultMsg);
                return true;
            }

            @Override
            public void onCloseWindow(WebView window) {
                listener.onPageClosed(owner);
            }
        });
    }

    public void loadPage(String url) {
        loadUrl(url);
    }

    public void clearHistoryRecords() {
        clearHistory();
    }

    public String getCurrentUrl() {
        return getUrl();
    }

    /**
     * @return false once destroyed
     */
    public boolean isAvailable() {
        return available;
    }

    @Override
    public void destroy() {
        // Set before the view is torn down, so a call to isAvailable during destroy already sees
        // false.
        available = false;
        super.destroy();
    }
}
