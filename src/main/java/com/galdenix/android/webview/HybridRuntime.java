/*
 * Base class for the host services a hybrid WebView needs: the application context, a shared
 * OkHttpClient with an on-disk cache directory, response building, and abstract hooks for logging,
 * error reporting and delayed execution. The constructor resolves the context and then builds the
 * client. Building the client calls getHybridCacheDir, which may call the subclass's log and
 * reportError, so those overrides run before the subclass's own fields are assigned.
 */
package com.galdenix.android.webview;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceResponse;

import com.galdenix.android.internal.Validate;
import com.galdenix.android.webview.util.HttpClientFactory;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * Defines the hybrid host runtime.
 *
 */
public abstract class HybridRuntime {

    protected final Context context;
    private OkHttpClient httpClient;

    /**
     * @param context context
     */
    public HybridRuntime(Context context) {
        Validate.notNull(context, "context");

        // The application context is preferred so the runtime holds no Activity; the given context
        // is kept only when it has no application context.
        Context appContext = context.getApplicationContext();
        if (null == appContext) {
            this.context = context;
        } else {
            this.context = appContext;
        }

        // The client is built from the constructor argument, not the resolved field.
        httpClient = HttpClientFactory.create(context, getHybridCacheDir());
    }

    /**
     * Builds a WebResourceResponse; headers are only set on API 21 and above.
     *
     * @param mimeType mimeType
     * @param encoding encoding
     * @param data     response data
     * @param headers  response headers
     * @return WebResourceResponse
     */
    public WebResourceResponse buildResponse(String mimeType, String encoding, InputStream data, Map<String, String> headers) {
        WebResourceResponse response = new WebResourceResponse(mimeType, encoding, data);
        // WebResourceResponse.setResponseHeaders exists only from API 21 (LOLLIPOP), so on older
        // devices the headers are dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            response.setResponseHeaders(headers);
        return response;
    }

    /**
     * Log output method.
     *
     * @param tag  tag
     * @param type Log type
     * @param msg  message
     */
    public abstract void log(String tag, int type, String msg);

    /**
     * report error
     *
     * @param url       url
     * @param errorCode error code
     */
    public abstract void reportError(String url, int errorCode);

    /**
     * @return the application {@link Context context}, or the given one if it has none.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Gets the hybrid cache dir, falling back to the internal cache dir
     * <p> if the external one cannot be created.</p>
     *
     * @return cache dir for hybrid
     */
    public File getHybridCacheDir() {
        // mkdir creates only the final HybridCache level, so its parent directory must already
        // exist.
        String hybridCacheDir = context.getExternalCacheDir() + "/HybridCache/";
        File hybridCacheDirFile = new File(hybridCacheDir);
        if (!hybridCacheDirFile.exists()) {
            if (!hybridCacheDirFile.mkdir()) {
                log("Hybrid_SonicRuntime", Log.ERROR, "getHybridCacheDir error:make dir(" + hybridCacheDirFile.getAbsolutePath() + ") fail!");
                // Falls back to the internal cache dir when the external one cannot be made.
                hybridCacheDir = context.getCacheDir() + "/HybridCache/";
                hybridCacheDirFile = new File(hybridCacheDir);
                if (!hybridCacheDirFile.exists()) {
                    if (!hybridCacheDirFile.mkdir()) {
                        log("Hybrid_SonicRuntime", Log.ERROR, "getHybridCacheDir error:make dir(" + hybridCacheDirFile.getAbsolutePath() + ") fail!");
                        // When both attempts fail, the error is logged and reported, and the
                        // internal path is still returned even though it was not created.
                        reportError(hybridCacheDir, -1003);
                    }
                }
                return hybridCacheDirFile;
            }
        }
        return hybridCacheDirFile;
    }

    /**
     * @return okhttp client.
     */
    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Posts a runnable with a delay.
     *
     * @param runnable runnable
     * @param delayMillis delay in milliseconds
     */
    public abstract void postDelayed(Runnable runnable, long delayMillis);
}
