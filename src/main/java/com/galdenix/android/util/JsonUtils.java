/*
 * Serializes and parses JSON with one Gson that is built once and shared.
 */
package com.galdenix.android.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

/**
 * JSON through one shared Gson.
 */
public final class JsonUtils {
    /**
     * HTML escaping is off, so characters such as "<" and "&" are written as they are and not as
     * unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private JsonUtils() {
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    /**
     * @return the parsed object, or null when the JSON is bad
     */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            // A syntax or type mismatch ends here as null, so callers cannot tell bad JSON from
            // JSON that parses to null.
            return null;
        }
    }
}
