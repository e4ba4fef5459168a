/*
 * Holds the parsed config list, which stays null when the answer has no configs field, so readers
 * must check it.
 */
package com.galdenix.android.internal.data.model;

import java.util.List;

/**
 * The config server's answer: the list of config entries.
 */
public class ConfigResponse {
    private List<Config> configs;

    public List<Config> getConfigs() {
        return configs;
    }
}
