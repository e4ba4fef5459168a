/*
 * Plain holder for push settings; the SerializedName keys fix the JSON names Gson uses when
 * ConfigController converts the server's pushConfigs map into this type.
 */
package com.galdenix.android.internal.config;

import com.google.gson.annotations.SerializedName;

public class PushConfig {
    @SerializedName("host")
    private String host;

    @SerializedName("appId")
    private String appId;

    /**
     * Primitive, so when the JSON has no such key the field stays false.
     */
    @SerializedName("isPushEnabled")
    private boolean isPushEnabled;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public boolean isPushEnabled() {
        return isPushEnabled;
    }

    public void setPushEnabled(boolean pushEnabled) {
        isPushEnabled = pushEnabled;
    }
}
