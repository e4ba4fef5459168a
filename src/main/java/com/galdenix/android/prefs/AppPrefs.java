/*
 * Keeps a process-wide preferences wrapper over a PrefStore named by PREF_NAME, created once
 * through getInstance and then shared. The preload URL blacklist is written as one comma-joined
 * string and read back by splitting on commas, so list entries must not contain commas. The SDK
 * version write stores a fixed integer under sdk_ver.
 */
package com.galdenix.android.prefs;

import android.content.Context;
import android.text.TextUtils;

import com.galdenix.android.util.PrefStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AppPrefs {

    private static final String PREF_NAME = "GALDENIX%PREF_FLAGS";
    private static final String PRELOAD_URL_BLACK_LIST = "preload_url_black_list";
    private static final String SDK_VER_KEY = "sdk_ver";

    private static AppPrefs instance;
    private PrefStore prefs;

    public static AppPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new AppPrefs(context);
        }
        return instance;
    }

    private AppPrefs(Context context) {
        this.prefs = new PrefStore(context, PREF_NAME);
    }

    public void saveSdkVersion() {
        prefs.putInt(SDK_VER_KEY, 59);
    }

    public void savePreloadBlacklist(List<String> blacklist) {
        // Null or empty lists are ignored, so a previously saved blacklist stays in place instead
        // of being cleared.
        if (null != blacklist && !blacklist.isEmpty()) {
            prefs.putString(PRELOAD_URL_BLACK_LIST, TextUtils.join(",", blacklist));
        }
    }

    public List<String> getPreloadBlacklist() {
        String blacklist = prefs.getString(PRELOAD_URL_BLACK_LIST, null);
        String[] urlList;

        if (null == blacklist) {
            return null;
        }

        // Splitting "a,b" gives [a, b]; a stored empty string splits into no entries and falls
        // through to the null return, so callers get null both when nothing was saved and when
        // nothing was listed.
        urlList = TextUtils.split(blacklist, ",");
        if (null != urlList && urlList.length > 0) {
            List<String> blackUrls = new ArrayList<>(urlList.length);
            Collections.addAll(blackUrls, urlList);
            return blackUrls;
        }

        return null;
    }

}
