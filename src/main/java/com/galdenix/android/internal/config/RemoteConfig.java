/*
 * Read-only key-value view of the loaded config, with typed getters that unwrap a "data" entry and
 * fall back to defaults.
 */
package com.galdenix.android.internal.config;

import java.util.Collections;
import java.util.Map;

public class RemoteConfig {
    /**
     * Starts empty, so before the first setValues every getter returns its default.
     */
    private Map<String, Object> values = Collections.emptyMap();

    /**
     * An absent key and a key mapped to null both yield the default.
     */
    public Object getOrDefault(String key, Object defaultValue) {
        if (!values.containsKey(key)) {
            return defaultValue;
        }
        return values.get(key) == null ? defaultValue : values.get(key);
    }

    public Object get(String key) {
        return getOrDefault(key, null);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = getOrDefault(key, defaultValue);
        // a value may be wrapped in a map under "data"
        Object rawValue = value instanceof Map ? ((Map) value).get("data") : value;
        return rawValue instanceof Boolean ? (boolean) rawValue : defaultValue;
    }

    public long getLong(String key, long defaultValue) {
        Object value = getOrDefault(key, defaultValue);
        // a value may be wrapped in a map under "data"
        Object rawValue = value instanceof Map ? ((Map) value).get("data") : value;
        // Gson parses JSON numbers in untyped maps as Double, so this truncates them (3.6E7
        // becomes 36000000); an Integer or other type still yields the default.
        rawValue = rawValue instanceof Double ? ((Double) rawValue).longValue() : rawValue;
        return rawValue instanceof Long ? (long) rawValue : defaultValue;
    }

    void setValues(Map<String, Object> values) {
        // unmodifiableMap wraps the given map rather than copying it, so later changes to the
        // caller's map show through.
        this.values = Collections.unmodifiableMap(values);
    }
}
