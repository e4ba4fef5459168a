/*
 * Saves the config map as one JSON string in the galdenix_config preferences together with the
 * save time, and parses it back on load.
 */
package com.galdenix.android.internal.config.local;

import android.content.Context;
import android.content.SharedPreferences;

import com.galdenix.android.util.JsonUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the last fetched config map as JSON in SharedPreferences, with the time it was saved.
 */
public class ConfigCache {
    private static final String KEY_CONFIGS = "configs";
    private static final String KEY_UPDATE_TIME = "last_update_time";
    private final SharedPreferences prefs;

    public ConfigCache(Context context) {
        prefs = context.getSharedPreferences("galdenix_config", Context.MODE_PRIVATE);
    }

    public void save(Map<String, Object> configs) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so load sees the new map right away.
        prefs.edit().putString(KEY_CONFIGS, JsonUtils.toJson(configs))
                .putLong(KEY_UPDATE_TIME, System.currentTimeMillis()).apply();
    }

    /**
     * The saved map as Gson parses it (nested objects as LinkedTreeMap, numbers as Double); an
     * empty map when nothing was saved.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> load() {
        Map<String, Object> configs = JsonUtils.fromJson(prefs.getString(KEY_CONFIGS, null), Map.class);
        // A null parse result becomes a new empty map, so callers never get null.
        return configs == null ? new HashMap<String, Object>() : configs;
    }

    /** Ms of the last save, 0 if none. */
    public long getLastUpdateTime() {
        return prefs.getLong(KEY_UPDATE_TIME, 0);
    }
}
