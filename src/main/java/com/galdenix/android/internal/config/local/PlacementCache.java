/*
 * Stores each placement response as JSON in galdenix_placements under appKey/pid, with the save
 * time under the same key plus ".time". On read it decides from the response's ttl, in seconds,
 * whether the response is still fresh. It also fixes the creative image folder in the cache dir.
 */
package com.galdenix.android.internal.config.local;

import android.content.Context;
import android.content.SharedPreferences;

import com.galdenix.android.internal.data.model.PlacementResponse;
import com.galdenix.android.util.JsonUtils;

import java.io.File;

/**
 * Keeps the last placement response of each placement of the app key, with the time it was saved,
 * and names the folder that holds the creatives' images.
 */
public class PlacementCache {
    private final SharedPreferences prefs;
    private final File storage;
    /**
     * Must be set before any save or read; until then, keys start with "null/".
     */
    private String appKey;

    public PlacementCache(Context context) {
        prefs = context.getSharedPreferences("galdenix_placements", Context.MODE_PRIVATE);
        storage = new File(context.getCacheDir(), "galdenix_creatives");
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void save(PlacementResponse response) {
        String key = key(response.getPid());
        prefs.edit().putString(key, JsonUtils.toJson(response))
                .putLong(key + ".time", System.currentTimeMillis()).apply();
    }

    /** The cached response if it is still within the reuse time the server gave, else null. */
    public PlacementResponse getValid(String pid) {
        PlacementResponse response = getCached(pid);
        long savedAt = prefs.getLong(key(pid) + ".time", 0);
        // With ttl 300, a response saved 200000 ms ago is returned, and from 300000 ms on the
        // result is null. A ttl of 0 makes every response stale, and a missing time counts as
        // saved at 0.
        if (response == null || System.currentTimeMillis() - savedAt >= response.getTtl() * 1000) {
            return null;
        }
        return response;
    }

    /** The cached response however old, null when none. */
    public PlacementResponse getCached(String pid) {
        return JsonUtils.fromJson(prefs.getString(key(pid), null), PlacementResponse.class);
    }

    public File getStorage() {
        return storage;
    }

    private String key(String pid) {
        return appKey + "/" + pid;
    }
}
