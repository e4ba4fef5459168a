/*
 * Wraps one private SharedPreferences file opened at construction. Writes go through apply, so
 * they are visible in memory at once but reach disk later.
 */
package com.galdenix.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named SharedPreferences file with the few typed reads and writes the SDK uses.
 */
public class PrefStore {
    private final SharedPreferences prefs;

    public PrefStore(Context context, String name) {
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void putInt(String key, int value) {
        // Each put is a separate edit, so several puts are not applied as one unit.
        prefs.edit().putInt(key, value).apply();
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }
}
