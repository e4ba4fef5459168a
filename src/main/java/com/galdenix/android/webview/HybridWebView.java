/*
 * Wraps a JsBridgeWebView in a FrameLayout and only lets calls reach it once it is ready. After
 * construction, init must run to create and attach the inner view, and setConfig then binds the
 * HybridComponents. Load, reload, back, pause and resume calls pass through only while isReady
 * holds. The history helpers count steps on a copy of the back-forward list, so callers can jump
 * past runs of entries with a given URL. setWebViewMessage holds a new-window message until the
 * next attach, and destroyWebView tears the inner view down.
 */
package com.galdenix.android.webview;

import android.content.Context;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.galdenix.android.TDLog;
import com.galdenix.android.webview.bridge.JsBridgeWebView;
import com.galdenix.android.util.Checks;
import com.galdenix.android.util.WebViewSettings;
import com.galdenix.android.hybrid.jsbridge.core.BridgeHandler;
import com.galdenix.android.hybrid.jsbridge.core.BridgeWebView;
import com.galdenix.android.hybrid.jsbridge.core.CallBackFunction;
import com.galdenix.android.statistic.ErrorReporter;

import java.util.UUID;

public class HybridWebView extends FrameLayout {

    /**
     * Set only after init has created, attached and configured the inner view, so a failed init
     * leaves every isReady-guarded call doing nothing.
     */
    private boolean initialized = false;
    /**
     * Null until init runs; the navigation, URL, scroll and bridge-handler methods use it without
     * a null check, so they need init first.
     */
    private JsBridgeWebView webView;


    /**
     * Holds a new-window result message between setWebViewMessage and the next onAttachedToWindow;
     * at most one is kept, and a later call replaces it.
     */
    @Nullable
    private Message pendingMessage;

    public HybridWebView(@NonNull Context context) {
        this(context, null);
    }

    public HybridWebView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HybridWebView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Each instance is tagged with a random UUID string, so separate instances can be told
        // apart by tag.
        setTag(UUID.randomUUID().toString());
    }

    /**
     * 跳转到指定的页面
     *
     * @param url html
     */
    public boolean goBackTo(@NonNull String url) {
        // Negative steps from getBackSteps; false means the history is too short and nothing
        // moved.
        int steps = getBackSteps(url);
        if (webView.canGoBackOrForward(steps)) {
            webView.goBackOrForward(steps);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 跳转到指定的页面
     *
     * @param url html
     */
    public boolean goForwardTo(@NonNull String url) {
        int steps = getForwardSteps(url);
        if (webView.canGoBackOrForward(steps)) {
            webView.goBackOrForward(steps);
            return true;
        } else {
            return false;
        }
    }


    /**
     * Walks back from the current entry over the run of entries whose URL equals url, then one
     * entry further. For history [A, B, C] with C current and url C, the index stops at 1 (B), the
     * step is 1 - 2 = -1, and the decrement makes it -2, landing on A. If the current URL differs
     * from url, the result is -1.
     */
    public int getBackSteps(String url) {
        WebBackForwardList history = webView.copyBackForwardList();
        int currentIdx = history.getCurrentIndex();

        int index = currentIdx;
        WebHistoryItem currentItem = history.getItemAtIndex(currentIdx);
        while (currentItem != null && url.equals(currentItem.getUrl())) {
            index--;
            currentItem = history.getItemAtIndex(index);
        }
        int step = index - currentIdx;
        step--; // minus(-) 1 means back.
        return step;
    }


    /**
     * Starts at the entry after the current one and skips forward while entries match url. For [A,
     * B, B, C] with A current and url B, the index reaches 3 and the method returns 3, landing on
     * C. If the next entry differs, it returns 1.
     */
    public int getForwardSteps(String url) {
        WebBackForwardList history = webView.copyBackForwardList();
        int currentIdx = history.getCurrentIndex();

        int index = currentIdx + 1;
        WebHistoryItem currentItem = history.getItemAtIndex(index);
        while (currentItem != null && url.equals(currentItem.getUrl())) {
            currentItem = history.getItemAtIndex(++index);
        }
        int step = index - currentIdx;
        return step;
    }


    public void init() {
        // The state check is given webView == null, and the initialized flag also makes a call
        // after a successful init return early.
        Checks.checkState(webView == null, "HybridWebView is already init!");
        if (initialized) return;
        try {
            webView = new JsBridgeWebView(getContext());
            // Debug is off here, so the performance interface is not registered and
            // injectPerformanceScript does nothing for this view.
            JsPerformanceBridge.enableDebug(webView, false);
            addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            WebViewSettings.configure(webView, true);
            initialized = true;
        } catch (Exception e) {
            // Failures are logged and reported, not rethrown, and initialized stays false.
            TDLog.e("HybridWebView init error", e);
            ErrorReporter.report(e);
        }
    }

    /**
     * 设置相关的配置
     *
     * @param config
     */
    public void setConfig(HybridComponents config) {
        // Ignored before init, because there is no inner view to bind the config to yet.
        if (webView != null) {
            webView.bind(this, config);
        }
    }

    /**
     * 清空历史记录
     */
    public void clearHistory() {
        if (webView != null) {
            webView.clearHistoryRecords();
        }
    }


    public void loadUrl(String url) {
        if (isReady()) {
            webView.loadPage(url);
        }
    }

    public void reload() {
        if (isReady()) {
            webView.reload();
        }
    }


    /**
     * check if can go to forward or back steps
     *
     * @param steps step count, negative for backward
     * @return true if can go, false if cannot go
     */
    public boolean canNavigateTo(int steps) {
       return webView.canGoBackOrForward(steps);
    }

    public void goBack() {
        if (isReady()) {
            String url = webView.getUrl();
            if (!TextUtils.isEmpty(url)) {
                // On storefront pages the page's onBackPressed bridge handler is asked first, and
                // the view goes back only when the handler's reply is non-empty. Other pages go
                // back directly, and an empty current URL does nothing.
                if (url.startsWith("https://www.storefront.example/")) {
                    webView.callHandler("onBackPressed", "onBackPressed", new CallBackFunction() {
                        @Override
                        public void onCallBack(String data) {
                            if (!TextUtils.isEmpty(data)) {
                                webView.goBack();
                            }
                        }
                    });
                } else {
                    webView.goBack();
                }
            }
        }
    }


    public String getUrl() {
        return webView.getCurrentUrl();
    }

    public int getWebViewScrollY() {
        return webView.getScrollY();
    }

    /**
     * Hands the inner view to the transport of a new-window request and keeps the message. The
     * message is sent once, from the next onAttachedToWindow.
     */
    public void setWebViewMessage(Message message) {
        // A message without a WebViewTransport as obj is dropped and never sent.
        if (message == null)
            return;

        Object obj = message.obj;
        if (obj == null)
            return;

        if (obj instanceof WebView.WebViewTransport) {
            pendingMessage = message;
            WebView.WebViewTransport webViewTransport = (WebView.WebViewTransport) obj;
            webViewTransport.setWebView(webView);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Cleared after sending, so the message goes out once even if the view is attached again.
        if (pendingMessage != null) {
            pendingMessage.sendToTarget();
            pendingMessage = null;
        }
    }

    public void onPause() {
        if (isReady()) {
            webView.onPause();
        }
    }

    public void onResume() {
        if (isReady()) {
            webView.onResume();
            // Focus is requested again on resume so that the inner view gets input.
            webView.requestFocus();
        }
    }

    public void destroyWebView() {
        // Pauses while the inner view is still live, then detaches it from this layout before it
        // is stopped, cleared and destroyed.
        onPause();
        removeAllViews();
        if (webView != null) {
            // 移除历史访问记录
            webView.stopLoading();
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearHistory();
            webView.clearView();
            webView.removeAllViews();
            webView.destroy();

        }
    }

    /**
     * 默认的HAndle
     * @param defaultHandler
     */
    public void setBridgeHandle(BridgeHandler defaultHandler) {
        webView.setDefaultHandler(defaultHandler);
    }

    public boolean isReady() {
        // Needs both a successful init and the inner view reporting itself available.
        return initialized && webView.isAvailable();
    }

}
