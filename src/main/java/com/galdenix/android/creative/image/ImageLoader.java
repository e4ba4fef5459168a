/*
 * Loads bitmaps by URL on the shared background pool. The file named after the URL's MD5 in the
 * storage folder is decoded when present; otherwise the URL is downloaded into it first. Results
 * and failures are posted to the main looper, and failures always arrive as GaldeNixException. A
 * file that does not decode is deleted, so the next load downloads it again.
 */
package com.galdenix.android.creative.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.galdenix.android.DataActionCallback;
import com.galdenix.android.GaldeNixException;
import com.galdenix.android.concurrent.BackgroundExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.ByteString;

/**
 * Loads images by URL: from the storage folder when kept there, else from the network, keeping
 * them in the folder. Answers on the main thread.
 */
public class ImageLoader {
    private final OkHttpClient client;
    private final File storage;
    /**
     * Bound to the main looper, so callbacks run on the UI thread whatever thread built the
     * loader.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImageLoader(OkHttpClient client, File storage) {
        this.client = client;
        this.storage = storage;
    }

    public void load(final String url, final DataActionCallback<Bitmap> callback) {
        BackgroundExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap bitmap = decode(url);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSucceed(bitmap);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Errors other than GaldeNixException are wrapped with code 1; an HTTP
                            // failure keeps its status code.
                            callback.onFailed(e instanceof GaldeNixException ? e : new GaldeNixException(e));
                        }
                    });
                }
            }
        });
    }

    private Bitmap decode(String url) throws IOException, GaldeNixException {
        // The MD5 hex gives a 32-character file name per URL, so the same URL always maps to the
        // same file and any URL yields a valid name.
        File file = new File(storage, ByteString.encodeUtf8(url).md5().hex());
        if (!file.isFile()) {
            download(url, file);
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        // BitmapFactory returns null for data it cannot decode; deleting the file stops the bad
        // copy from being reused.
        if (bitmap == null) {
            file.delete();
            throw new IOException("not an image: " + url);
        }
        return bitmap;
    }

    /** Writes to a temporary file first, so a broken download never looks kept. */
    private void download(String url, File file) throws IOException, GaldeNixException {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                // The status goes into the exception's code, so a 404 answer gives getCode() 404
                // and nothing is written to storage.
                throw new GaldeNixException(new IOException("HTTP " + response.code() + " from " + url), response.code());
            }
            storage.mkdirs();
            File temp = new File(storage, file.getName() + ".tmp");
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write(response.body().bytes());
            }
            // The kept name is never written directly; if the rename fails, the load fails and the
            // kept name stays absent.
            if (!temp.renameTo(file)) {
                throw new IOException("cannot keep " + url);
            }
        }
    }
}
