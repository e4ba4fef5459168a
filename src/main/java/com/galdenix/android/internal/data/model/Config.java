/*
 * Holds one named value from the config list; callers must check the value's runtime type before
 * casting it.
 */
package com.galdenix.android.internal.data.model;

/**
 * One remote config entry. The value is any JSON value as Gson parses it: nested objects as
 * LinkedTreeMap, numbers as Double.
 */
public class Config {
    private String name;
    private Object value;

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
