/*
 * Drives page preloading: preload adds requests, and start runs one handler per request on
 * AsyncTask's thread pool, each delivering a map of URL to response. Only deliveries from the
 * current set of tasks are merged; when the last one arrives, loaded turns true and the listeners
 * are told. init should run first, because the handlers get the black list that init creates.
 */
package com.galdenix.android.webview;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.webkit.WebResourceResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Preloads the resources of registered pages, one {@link OkHttpResourceHandler} a page, and keeps
 * the loaded responses by URL. Used on the main thread; responses are read from any thread.
 */
public class ResourceRegistry {

    /**
     * Told on the main thread when every page's resources have come.
     */
    public interface ResourceListener {
        void onResourcesLoaded();
    }

    /**
     * Insertion-ordered, and a request equal to one already added is kept only once, so each start
     * loads it only once.
     */
    private final Set<PreLoadRequest> requests = new LinkedHashSet<>();
    private final List<PreLoadTask> tasks = new ArrayList<>();
    /**
     * Read from other threads, so it is a ConcurrentHashMap, which accepts no null key or value.
     */
    private final Map<String, WebResourceResponse> responses = new ConcurrentHashMap<>();
    private final List<ResourceListener> listeners = new ArrayList<>();
    private UrlBlackList blackList;
    private volatile boolean loaded;

    public void init(Context context) {
        if (blackList == null) {
            blackList = new UrlBlackList(context);
        }
    }

    /**
     * Adds the pages and starts loading.
     */
    public void preload(PreLoadRequest... preloads) {
        Collections.addAll(requests, preloads);
        start();
    }

    /**
     * Loads every registered page again, stopping the loads under way.
     */
    public void start() {
        cancelTasks();
        // With no requests no task starts, so loaded stays false and the listeners are never told.
        loaded = false;
        for (PreLoadRequest request : requests) {
            PreLoadTask task = new OkHttpResourceHandler(blackList) {
                @Override
                protected void onResourcesLoaded(@NonNull Map<String, WebResourceResponse> resources) {
                    onTaskDelivered(this, resources);
                }
            };
            tasks.add(task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        }
    }

    private void onTaskDelivered(PreLoadTask task, Map<String, WebResourceResponse> resources) {
        // A cancelled task still delivers; only current ones count.
        if (!tasks.remove(task)) {
            return;
        }
        responses.putAll(resources);
        // With pages A and B, if B delivers first, A is still in tasks and nothing is told. A's
        // delivery then empties tasks, sets loaded and calls the listeners.
        if (tasks.isEmpty()) {
            loaded = true;
            // Iterates over a copy so that a listener can add or remove listeners while it is
            // being called.
            for (ResourceListener listener : new ArrayList<>(listeners)) {
                listener.onResourcesLoaded();
            }
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Hands out the preloaded response of url once, as its data can be read only once.
     */
    public WebResourceResponse getResponse(String url) {
        // A second call for the same URL returns null, and a null url throws because
        // ConcurrentHashMap rejects null keys.
        return responses.remove(url);
    }

    public void addListener(ResourceListener listener) {
        listeners.add(listener);
    }

    /**
     * Stops the loads and forgets the pages, responses and listeners.
     */
    public void release() {
        cancelTasks();
        loaded = false;
        requests.clear();
        responses.clear();
        // Listeners are dropped too, so callers must add them again after release.
        listeners.clear();
    }

    private void cancelTasks() {
        for (PreLoadTask task : tasks) {
            task.cancel(true);
        }
        tasks.clear();
    }
}
