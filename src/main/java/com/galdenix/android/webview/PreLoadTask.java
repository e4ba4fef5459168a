package com.galdenix.android.webview;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import com.galdenix.android.TDLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads a page's resource URLs in parallel on its own pool and delivers a URL-to-response map.
 * Only params[0] is used.
 */
public abstract class PreLoadTask extends AsyncTask<PreLoadRequest, Integer, Map<String, WebResourceResponse>> {

    private Map<String, WebResourceResponse> results;
    private int totalCount;
    private AtomicInteger completedCount;
    private PreLoadExecutor threadPool;
    /**
     * volatile because worker threads set it while the background thread spins on it.
     */
    private volatile boolean finished = false;


    PreLoadTask() {
        results = new HashMap<>(30);
        threadPool = new PreLoadExecutor();
        completedCount = new AtomicInteger(0);
    }

    /**
     * Called once per resource, including rejected submissions. The call that brings the count to
     * totalCount ends the wait; later calls return early. Example: 3 of 7 done publishes 42.
     */
    private void reportProgress() {
        if (finished)
            return;
        if (totalCount == completedCount.incrementAndGet())
            finished = true;
        float f = (float) completedCount.get() / totalCount;
        int percent = (int) (f * 100);
        publishProgress(percent);
    }


    @Override
    protected Map<String, WebResourceResponse> doInBackground(PreLoadRequest... params) {
        final PreLoadRequest request = params[0];
        // A blank page URL or an empty resource list returns an empty map without using the pool.
        if (TextUtils.isEmpty(request.getUrl()) || TextUtils.getTrimmedLength(request.getUrl()) == 0) {
            return Collections.emptyMap();
        } else if (request.getResourceUrls() == null || request.getResourceUrls().isEmpty()) {
            return Collections.emptyMap();
        } else {
            setBaseUrl(request.getUrl());
            final List<String> resourceUrls = request.getResourceUrls();
            totalCount = resourceUrls.size();
            for (int i = 0; i < totalCount; i++) {
                final String url = resourceUrls.get(i);
                boolean submitted = threadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        WebResourceResponse response;
                        try {
                            response = loadResource(url);
                        } catch (RuntimeException e) {
                            // a failed load counts as done, with no response
                            response = null;
                        }
                        // tasks run on several threads at once
                        synchronized (results) {
                            // Null responses are dropped. For a URL listed twice, the first
                            // response stored is kept.
                            if (response != null && !results.containsKey(url)) {
                                results.put(url, response);
                            }
                        }
                        reportProgress();
                    }
                });
                if (!submitted) {
                    // a rejected task never reports, count it as done so the wait below ends
                    reportProgress();
                }
            }
            while (!finished && !isCancelled()) ;
            threadPool.cancelAll();
            return results;
        }

    }

    /**
     * load the resource, override by sub classes.
     *
     * @param url specified url
     */
    @Nullable
    protected abstract WebResourceResponse loadResource(@NonNull String url);

    /**
     * sometimes we need set a base url(baseUrl) when request some resources.
     * for example, if we use an okhttp client to request the resource,
     * {@link OkHttpResourceHandler }
     * we need set the Origin & Referer headers.
     * baseUrl is a html usual.
     *
     * @param baseUrl url
     */
    protected abstract void setBaseUrl(@NonNull String baseUrl);

    @Override
    protected void onPostExecute(@NonNull Map<String, WebResourceResponse> resources) {
        super.onPostExecute(resources);
        onResourcesLoaded(resources);
    }

    protected abstract void onResourcesLoaded(@NonNull Map<String, WebResourceResponse> resources);

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        TDLog.d("pre load onProgressUpdate[%d]", values[0]);

    }

    /**
     * Stops queued and running loads and delivers whatever was collected so far. AsyncTask calls
     * this instead of onPostExecute after a cancel.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        threadPool.cancelAll();
        finished = true;
        onResourcesLoaded(results);
    }
}
