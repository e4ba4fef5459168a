/*
 * Wraps the statistics section of the remote config and reads its numeric limits, plus three
 * nested sections each returned as a DataConfig, all with caller-supplied defaults.
 */
package com.galdenix.android.internal.config;

import com.google.gson.internal.LinkedTreeMap;

public class StatisticConfig {
    private LinkedTreeMap<String, Object> values = new LinkedTreeMap<>();

    /**
     * Only a LinkedTreeMap is copied; any other value, null included, leaves the map empty.
     */
    public StatisticConfig(Object object) {
        if (object instanceof LinkedTreeMap) {
            this.values.putAll((LinkedTreeMap) object);
        }
    }

    public Long getMaxSizePerUpload(Long defaultValue) {
        return getLong("maxSizePerUpload", defaultValue);
    }

    public Long getScheduleInterval(Long defaultValue) {
        return getLong("scheduleInterval", defaultValue);
    }

    /**
     * Parses only String values, so "500" gives 500, while a non-numeric String or any other type
     * gives the default.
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
     * Each call builds a new DataConfig; a missing or non-map section yields one that returns only
     * defaults.
     */
    public DataConfig getEvBusinessDataConfig() {
        return new DataConfig(this.values.get("evBusinessDataConfig"));
    }

    public DataConfig getEvProductDataConfig() {
        return new DataConfig(this.values.get("evProductDataConfig"));
    }

    public DataConfig getPkgDataConfig() {
        return new DataConfig(this.values.get("pkgDataConfig"));
    }
}
