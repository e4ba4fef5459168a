/*
 * Keeps a process-wide queue of ready HybridWebViews so pages can get one without building it.
 * Every view wraps its context in a MutableContextWrapper. obtainView points the wrapper at the
 * requesting Activity; releaseView points it back at the application context, destroys the view
 * and queues a fresh replacement, so a released view object is never handed out again. All views
 * share one HybridComponents that supplies the message factory and exposes HybridManager as
 * listener, cache provider and statistics provider.
 */
package com.galdenix.android.webview;

import android.app.Activity;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import com.galdenix.android.hybrid.jsbridge.JsCommandHandler;
import com.galdenix.android.util.Checks;
import com.galdenix.android.webview.cache.CacheProvider;
import com.galdenix.android.webview.event.PageEventListener;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 渲染池，用于初始化和回收{@link HybridWebView}
 *
 */
public class HybridViewPool {

    /**
     * Holds the singleton, set once by compareAndSet in getInstance.
     */
    private static final AtomicReference<HybridViewPool> instance = new AtomicReference<>();

    private final HybridComponents components;
    private final Queue<HybridWebView> idleViews;
    private final Object lock = new Object();
    private final MessageFactory messageFactory;

    private HybridViewPool() {
        idleViews = new LinkedBlockingQueue<>();
        messageFactory = new DefaultMessageFactory(this);
        // Each getter looks up HybridManager at call time instead of caching it.
        components = new HybridComponents() {

            @NonNull
            @Override
            public MessageFactory getMessageFactory() {
                return messageFactory;
            }

            @NonNull
            @Override
            public HybridWebViewListener getListener() {
                return HybridManager.getInstance();
            }

            @NonNull
            @Override
            public CacheProvider getCacheProvider() {
                return HybridManager.getInstance();
            }

            @NonNull
            @Override
            public PageEventListener getStatisticsProvider() {
                return HybridManager.getInstance();
            }
        };
    }

    public static HybridViewPool getInstance() {
        // Creation is lock-free: if another thread wins the compareAndSet, the loop returns that
        // thread's pool and the one built here is dropped.
        while (true) {
            if (null != instance.get()) {
                return instance.get();
            }

            if (instance.compareAndSet(null, new HybridViewPool())) {
                return instance.get();
            }
        }
    }

    private HybridWebView obtainViewFor(Context context, HybridComponents components) {
        HybridWebView result = idleViews.poll();

        if (null == result) {
            // The lock is taken only when the queue was empty; the poll itself needs none, because
            // LinkedBlockingQueue is thread-safe.
            synchronized (lock) {
                result = createView(context);
            }
        } else {
            // A pooled view was built on another context, so its wrapper is rebased onto the
            // caller's context before use.
            if (result.getContext() instanceof MutableContextWrapper) {
                ((MutableContextWrapper) result.getContext()).setBaseContext(context);
            }
        }

        // Config is applied on both paths, so reused and new views get the same components.
        result.setConfig(components);
        return result;
    }

    /**
     * 循环利用{@link HybridWebView}
     *
     * @param view view
     */
    private void recycleView(HybridWebView view) {
        if (view.getContext() instanceof MutableContextWrapper) {
            MutableContextWrapper wrapper = (MutableContextWrapper) view.getContext();

            // Rebasing to the application context first drops the reference to the Activity the
            // page used.
            Context realContext = wrapper.getApplicationContext();
            wrapper.setBaseContext(realContext);
            view.destroyWebView();

            // A replacement is created from the application context and queued, so each release
            // adds one idle view.
            HybridWebView recycled = createView(view.getContext().getApplicationContext());
            idleViews.offer(recycled);
        }

        // Fails the state check if the released view's context is still an Activity.
        Checks.checkState(!(view.getContext() instanceof Activity), "Memory leaked!");
    }

    /**
     * 预加载
     */
    @MainThread
    public void prefill(Context context, int count) {
        // Tops the pool up to count: with 1 idle view and count 3, two views are created; a count
        // at or below the current size does nothing.
        int prefillCount = count - idleViews.size();

        if (prefillCount <= 0) {
            return;
        }

        for (int i = 0; i < prefillCount; i++) {
            idleViews.offer(createView(context));
        }
    }

    /**
     * 释放使用的WebView
     */
    public final void releaseView(HybridWebView webView) {
        if (null == webView) {
            return;
        }

        webView.clearHistory();
        recycleView(webView);
    }

    /**
     * 构建一个{@link HybridWebView}
     */
    public final HybridWebView obtainView(Activity activity) {
        return obtainViewFor(activity, components);
    }

    /**
     * 创建WebView并且处理一些默认数据
     *
     * @param context context
     * @return WebView
     */
    HybridWebView createView(Context context) {
        HybridWebView webView = new HybridWebView(new MutableContextWrapper(context));
        webView.init();
        webView.setBridgeHandle(new JsBridgeDefaultHandler());

        return webView;
    }

    private class JsBridgeDefaultHandler extends JsCommandHandler {

        @Override
        protected void onCloseCalled() {
            // A JS close command acts like a back press and is forwarded through the manager to
            // the current client.
            HybridManager.getInstance().onBackPressed();
        }
    }

    /**
     * 销毁所有WebView，释放资源
     */
    public final void releaseAll() {
        // Only idle views are destroyed; views handed out by obtainView are not tracked here.
        while (idleViews.size() != 0) {
            idleViews.poll().destroyWebView();
        }
    }
}
