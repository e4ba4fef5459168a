/*
 * Acts as the process-wide hub between hybrid WebViews and the host app: HybridViewPool hands it
 * to every view as listener, cache provider and page-event listener. init must run before anything
 * that touches the runtime or interceptor (getContext, registerPlugins, onReceivedTitle,
 * shouldInterceptRequest), because those fields stay null until then. Page callbacks are forwarded
 * to the current client. Resource requests go first to the ResourceRegistry's preloaded responses
 * and then to the network through ResourceInterceptor. UI messages handle share and toast, and
 * non-http navigations are handed to external apps.
 */
package com.galdenix.android.webview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceResponse;
import android.widget.Toast;

import com.galdenix.android.TDLog;
import com.galdenix.android.statistic.ErrorReporter;
import com.galdenix.android.webview.cache.CacheProvider;
import com.galdenix.android.webview.event.PageEventListener;

import java.util.List;
import java.util.Map;

/**
 * Hybrid交互管理类，负责处理各种H5回调
 *
 */
public class HybridManager implements CacheProvider, HybridWebViewListener, PageEventListener {

    private static HybridManager instance;

    /**
     * Holds preloaded responses: created in the constructor, loaded by registerPlugins and reset,
     * and released by destroy.
     */
    private final ResourceRegistry resourceRegistry;
    private final HybridWebViewListener defaultClient = new EmptyHybridClient();
    /**
     * Starts as the no-op client, so callbacks that arrive before setClient are dropped.
     */
    private HybridWebViewListener currentClient = defaultClient;
    private ResourceInterceptor interceptor;
    private HybridRuntime runtime;

    /**
     * 设置各种cookie
     */
    private HybridManager() {
        // Cookie acceptance is switched on once, when the singleton is first built, before any
        // pooled view loads.
        CookieManager.getInstance().setAcceptCookie(true);
        resourceRegistry = new ResourceRegistry();
    }

    public static HybridManager getInstance() {
        if (instance == null) {
            // The lock is taken only while the instance is still missing. The second check stops
            // two threads that both saw null from each building one.
            synchronized (HybridManager.class) {
                if (instance == null) {
                    instance = new HybridManager();
                }
            }
        }

        return instance;
    }

    /**
     * 处理分享
     *
     * @param targetLink targetUrl
     */
    private void openExternal(HybridWebView webView, String targetLink) {
        // Empty or null links are ignored, and the page is not closed.
        if (TextUtils.isEmpty(targetLink)) {
            return;
        }

        try {
            // 根据targetUrl跳转
            Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetLink));
            webView.getContext().startActivity(sendIntent);
            // The page is closed only after startActivity returns. If no activity handles the URI,
            // the catch block logs and reports the exception and the page stays open.
            this.onPageClosed(webView);
        } catch (Exception e) {
            TDLog.e("Handle share link error", e);
            ErrorReporter.report(e);
        }
    }

    public void init(Context context) {
        // A null context leaves runtime and interceptor unset, so later calls that dereference
        // them throw NullPointerException.
        if (context == null) {
            return;
        }

        runtime = new DefaultHybridRuntime(context);
        // The interceptor shares this runtime, and with it the runtime's HTTP client and cache
        // directory.
        interceptor = new ResourceInterceptor(runtime);
        CookieSyncManager.createInstance(context);
    }

    public HybridRuntime getRuntime() {
        return runtime;
    }

    public Context getContext() {
        return runtime.getContext();
    }

    public void registerPlugins(PreLoadRequest... preloads) {
        // Needs init first, because getContext reads the runtime.
        resourceRegistry.init(getContext());
        resourceRegistry.preload(preloads);
    }

    /**
     * @return 返回内存中的缓存
     */
    public final WebResourceResponse loadResource(String referer) {
        return resourceRegistry.getResponse(referer);
    }

    public void addResourceListener(ResourceRegistry.ResourceListener listener) {
        resourceRegistry.addListener(listener);
    }

    public boolean isReady() {
        return resourceRegistry.isLoaded();
    }

    /**
     * Restarts loading only when the registry has not finished; a loaded registry is left
     * untouched.
     */
    public void reset() {
        if (isReady()) {
            return;
        }
        resourceRegistry.start();
    }

    public void setClient(HybridWebViewListener client) {
        if (client == null) {
            // Passing null detaches the current client by restoring the no-op one rather than
            // storing null.
            currentClient = defaultClient;
            return;
        }

        currentClient = client;
    }

    @Override
    public void handleUiMessage(HybridWebView webView, HybridMessage message) {
        switch (message.getPage()) {
            case "share":
                if ("show".equals(message.getAction())) {
                    // 跳转浏览器
                    openExternal(webView, message.getParam("url"));
                    return;
                }
                break;
            case "pay":
                break;
            case "toast":
                if ("show".equals(message.getAction())) {
                    Toast.makeText(webView.getContext(), message.getParam("msg"), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void handleRouteMessage(HybridWebView view, HybridMessage message) {

    }

    @Override
    public void handleResourceMessage(HybridWebView view, HybridMessage message) {

    }

    /**
     * 拦截非http(s)的Url，交给外部应用处理
     */
    @Override
    public boolean shouldOverrideUrlLoading(HybridWebView webView, String currentUrl) {
        // Until the view reports ready, every URL is left to the WebView.
        if (!webView.isReady()) {
            return false;
        }

        // The "http" prefix also matches https URLs, so the WebView loads both itself.
        if (currentUrl.startsWith("http") || currentUrl.startsWith("https")) {
            // http和https由WebView自行加载
            return false;
        }

        try {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl));
            // Launches only when some activity resolves the intent, such as a tel: URI with a
            // dialer installed; otherwise nothing opens.
            List<ResolveInfo> list = webView.getContext().getPackageManager().queryIntentActivities(sendIntent, 0);
            if (list != null && !list.isEmpty()) {
                webView.getContext().startActivity(sendIntent);
                this.onPageClosed(webView);
            }
        } catch (Exception e) {
            TDLog.e("Handle share link error", e);
            ErrorReporter.report(e);
        }
        // True is returned even when no app could handle the URL, so the WebView never tries to
        // load a non-http scheme itself.
        return true;
    }

    @Override
    public void onPageStarted(HybridWebView view) {
        if (this.currentClient == null) {
            TDLog.w("CurrentHybridClient is null, please call connectHybridClient()");
            return;
        }

        this.currentClient.onPageStarted(view);
    }

    @Override
    public void onPageFinished(HybridWebView view) {
        if (this.currentClient == null) {
            TDLog.w("CurrentHybridClient is null, please call connectHybridClient()");
            return;
        }

        this.currentClient.onPageFinished(view);
    }

    @Override
    public void onReceivedTitle(HybridWebView view, String title) {
        if (currentClient == null) {
            TDLog.w("CurrentHybridClient is null, please call connectHybridClient()");
            return;
        }

        // Records the page URL as the referer for later intercepted requests before the client
        // sees the title.
        interceptor.prefetch(view.getUrl());
        currentClient.onReceivedTitle(view, title);
    }

    @Override
    public void onReceivedError(HybridWebView view, int errorCode, String description, String failingUrl) {
        if (this.currentClient == null) {
            TDLog.w("CurrentHybridClient is null, please call connectHybridClient()");
            return;
        }

        this.currentClient.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onProgressChanged(HybridWebView view, int newProgress) {
        if (this.currentClient == null) {
            TDLog.w("CurrentHybridClient is null, please call connectHybridClient()");
            return;
        }

        this.currentClient.onProgressChanged(view, newProgress);
    }

    @Override
    public void onCreateWindow(HybridWebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        if (this.currentClient == null) {
            TDLog.w("CurrentHybridClient is null, please call connectHybridClient()");
            return;
        }

        this.currentClient.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
    }

    @Override
    public void onPageClosed(HybridWebView view) {
        if (this.currentClient == null) {
            TDLog.w("CurrentHybridClient is null, please call connectHybridClient()");
            return;
        }

        this.currentClient.onPageClosed(view);
    }

    @Override
    public void onBackPressed() {
        if (this.currentClient == null) {
            TDLog.w("CurrentHybridClient is null, please call connectHybridClient()");
            return;
        }

        this.currentClient.onBackPressed();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(HybridWebView webView, String webUrl, @Nullable Map<String, String> headers) {
        // 过滤低于5.0版本的系统
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // Returning null lets the WebView load the request normally.
            return null;
        }

        // Both paths check the preloaded memory cache first; only the network fetch differs, by
        // whether headers are forwarded.
        if (headers == null) {
            return interceptor.intercept(webUrl);
        }
        return interceptor.interceptWithHeaders(webUrl, headers);
    }

    /**
     * hybrid manager destroy.
     */
    public void destroy() {
        // Only idle pooled views are destroyed; views currently held by pages are left to their
        // owners, and the singleton is not cleared.
        HybridViewPool.getInstance().releaseAll();
        resourceRegistry.release();
    }

}
