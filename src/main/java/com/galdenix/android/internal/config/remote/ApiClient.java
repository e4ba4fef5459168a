/*
 * Sends GET and POST requests through one OkHttpClient, adds the app key header, and parses the
 * body of a 2xx answer as JSON into the requested type. Network errors, non-2xx answers and
 * unparsable bodies all end in onFailed with a GaldeNixException. Callbacks run on OkHttp's
 * dispatcher threads, not on the caller's thread.
 */
package com.galdenix.android.internal.config.remote;

import android.content.Context;

import com.galdenix.android.DataActionCallback;
import com.galdenix.android.GaldeNixException;
import com.galdenix.android.util.JsonUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * JSON over one OkHttpClient. Every request carries the app key in a header and answers on
 * OkHttp's threads; a non-2xx answer fails with a GaldeNixException carrying the status.
 */
public class ApiClient {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private final OkHttpClient client = new OkHttpClient();
    private final String appKey;

    public ApiClient(Context context, String appKey) {
        this.appKey = appKey;
    }

    public OkHttpClient getClient() {
        return client;
    }

    public <T> void get(String url, Class<T> type, DataActionCallback<T> callback) {
        execute(new Request.Builder().url(url).get(), type, callback);
    }

    public <T> void post(String url, Object body, Class<T> type, DataActionCallback<T> callback) {
        execute(new Request.Builder().url(url).post(RequestBody.create(JSON, JsonUtils.toJson(body))), type, callback);
    }

    private <T> void execute(Request.Builder builder, final Class<T> type, final DataActionCallback<T> callback) {
        // enqueue returns at once; the answer arrives later on an OkHttp thread.
        client.newCall(builder.header("X-App-Key", appKey).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection and I/O failures carry code 1.
                callback.onFailed(new GaldeNixException(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (!response.isSuccessful()) {
                        // A 500 answer, for example, fails with getCode() 500, and its body is not
                        // read.
                        callback.onFailed(new GaldeNixException(new IOException("HTTP " + response.code()
                                + " from " + call.request().url()), response.code()));
                        return;
                    }
                    T data = JsonUtils.fromJson(response.body().string(), type);
                    // A body that parses to null fails with code 1 instead of reaching onSucceed
                    // with null.
                    if (data == null) {
                        callback.onFailed(new GaldeNixException(new IOException("bad JSON from " + call.request().url())));
                    } else {
                        callback.onSucceed(data);
                    }
                } finally {
                    // Closing in finally frees the connection on every path, including the early
                    // return for a non-2xx answer.
                    response.close();
                }
            }
        });
    }
}
