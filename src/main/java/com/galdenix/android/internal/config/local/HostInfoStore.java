/*
 * Resolves the base URL of each server type from the galdenix_hosts preferences on every call,
 * falling back to a default built from the type.
 */
package com.galdenix.android.internal.config.local;

import android.content.Context;
import android.content.SharedPreferences;

import com.galdenix.android.internal.data.model.HostInfo;

/**
 * The base URL of each server type ("config", "offer", "statistic"), kept in SharedPreferences
 * "galdenix_hosts" under the type and read at each call, so a changed setting takes effect at the
 * next request. A type with no kept URL uses its default.
 */
public class HostInfoStore {
    private static final String DEFAULT_HOST = "https://%s.galdenix.example";
    private final Context context;

    public HostInfoStore(Context context) {
        this.context = context;
    }

    public HostInfo getHostInfo(String type) {
        // The default puts the type into the %s of DEFAULT_HOST, so each type gets its own default
        // host.
        return new HostInfo(prefs().getString(type, String.format(DEFAULT_HOST, type)));
    }

    /** Drops the kept URL of the type, so the next request uses the default. */
    public void onRequestFailed(String type) {
        // ExampleActivity writes these same keys, so a failure here drops a URL that it set.
        prefs().edit().remove(type).apply();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("galdenix_hosts", Context.MODE_PRIVATE);
    }
}
