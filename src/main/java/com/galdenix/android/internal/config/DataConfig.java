/*
 * Wraps one nested section of the statistics config as a map and reads numeric settings from it,
 * falling back to caller-supplied defaults.
 */
package com.galdenix.android.internal.config;

import com.google.gson.internal.LinkedTreeMap;

public class DataConfig {
    private LinkedTreeMap<String, Object> values = new LinkedTreeMap<>();

    /**
     * Copies only a LinkedTreeMap, the map type Gson produces for untyped JSON objects. Any other
     * argument, null included, leaves the map empty, so every getter returns its default.
     */
    public DataConfig(Object object) {
        if (object instanceof LinkedTreeMap) {
            this.values.putAll((LinkedTreeMap) object);
        }
    }

    public Long getUploadInterval(Long defaultValue) {
        return getLong("uploadInterval", defaultValue);
    }

    public Integer getKeepStashedFileCount(Integer defaultValue) {
        return getInteger("keepStashedFileCount", defaultValue);
    }

    public Long getMaxPerFileSize(Long defaultValue) {
        return getLong("maxPerFileSize", defaultValue);
    }

    /**
     * Only String values are parsed: "60000" gives 60000, while "abc" or any value that is not a
     * String gives the default.
     */
    public Long getLong(String key, Long defaultValue) {
        Object value = this.values.get(key);
        if (value == null) {
            return defaultValue;
        } else if (value instanceof String) {
            try {
                return Long.valueOf((String) value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Same rule for ints; "3000000000" overflows Integer, throws NumberFormatException, and gives
     * the default.
     */
    public Integer getInteger(String key, Integer defaultValue) {
        Object value = this.values.get(key);
        if (value == null) {
            return defaultValue;
        } else if (value instanceof String) {
            try {
                return Integer.valueOf((String) value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
}
