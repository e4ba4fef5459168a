/*
 * Keeps URLs that preloading should skip, persisted in app preferences. The constructor starts a
 * background load of the saved list, and until it finishes the list is null: isBlocked answers
 * false and addToBlackList does nothing. Additions are written under a shared lock on the
 * background executor, and the whole list is saved again each time.
 */
package com.galdenix.android.webview;

import android.content.Context;

import com.galdenix.android.concurrent.BackgroundExecutor;
import com.galdenix.android.prefs.AppPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * UrlBlackList
 */
public class UrlBlackList {

    /**
     * Null until the background load assigns it, then never null, because loadBlackList falls back
     * to an empty list.
     */
    private List<String> blackUrls;
    private Context context;
    private final Object lock = new Object();

    public UrlBlackList(Context context) {
        // Only the application context is kept, so the list does not keep an activity alive.
        this.context = context.getApplicationContext();
        BackgroundExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                loadBlackList();
            }
        });
    }

    private void loadBlackList() {
        if (context == null)
            return;
        if (blackUrls == null) {
            blackUrls = AppPrefs.getInstance(context).getPreloadBlacklist();
        }
        if (blackUrls == null) {
            blackUrls = new ArrayList<>();
        }
    }

    /**
     * @param url target url
     * @return true if blocked and otherwise false.
     */
    public boolean isBlocked(String url) {
        // False for every URL before the background load completes.
        if (blackUrls == null)
            return false;
        synchronized (lock) {
            return blackUrls.contains(url);
        }
    }

    /**
     * Adds an url to the black list and saves it to the prefs.
     * This method is only called by the okhttp web requester.
     */
    void addToBlackList(final String url) {
        // Additions before the list has loaded are dropped, not queued.
        if (blackUrls == null || isBlocked(url))
            return;
        BackgroundExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // Checked again under the lock, because another queued addition may have added
                    // the same URL in the meantime.
                    if (blackUrls != null && context != null && !blackUrls.contains(url)) {
                        blackUrls.add(url);
                        AppPrefs.getInstance(context).savePreloadBlacklist(blackUrls);
                    }
                }
            }
        });
    }
}
