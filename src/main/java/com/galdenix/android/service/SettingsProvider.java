/*
 * Backs the shared settings with one private SharedPreferences file, so every process that goes
 * through the provider's URIs reads and writes the same values. getDebugUri and getUrlUri differ
 * only in path, and query ignores the path and all its other arguments, so every query returns the
 * whole row. Writers must pass the debug and browser values as Boolean, because query reads them
 * with getBoolean.
 */
package com.galdenix.android.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Map;

/**
 * Shares the SDK's settings (current url, debug flag, open-with-browser flag) with the SDK's other
 * processes. update stores the given values; query returns them as one row, booleans as 1 or 0.
 */
public class SettingsProvider extends ContentProvider {
    private static final String PREF_NAME = "galdenix_settings";
    private static final String KEY_URL = "key_url";
    private static final String KEY_DEBUG = "key_is_debug_enabled";
    private static final String KEY_BROWSER = "key_is_open_url_with_browser";

    public static Uri getDebugUri(Context context) {
        return getUri(context, "debug");
    }

    public static Uri getUrlUri(Context context) {
        return getUri(context, "url");
    }

    private static Uri getUri(Context context, String path) {
        return Uri.parse("content://" + context.getPackageName() + ".settings/" + path);
    }

    private SharedPreferences getPrefs() {
        return getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SharedPreferences prefs = getPrefs();
        // The url is null in the row when none is stored. Booleans become 1 or 0, so readers use
        // getInt.
        MatrixCursor cursor = new MatrixCursor(new String[]{KEY_URL, KEY_DEBUG, KEY_BROWSER});
        cursor.addRow(new Object[]{prefs.getString(KEY_URL, null),
                prefs.getBoolean(KEY_DEBUG, false) ? 1 : 0,
                prefs.getBoolean(KEY_BROWSER, false) ? 1 : 0});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (values == null) {
            return 0;
        }
        SharedPreferences.Editor editor = getPrefs().edit();
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            Object value = entry.getValue();
            if (value instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) value);
            } else {
                // Any non-Boolean value, such as the Integer 5, is stored as the string "5". A
                // null value removes the key, as SharedPreferences treats putString with null.
                editor.putString(entry.getKey(), value == null ? null : value.toString());
            }
        }
        // commit writes synchronously, so a query made right after this call already sees the new
        // values.
        editor.commit();
        return values.size();
    }
}
