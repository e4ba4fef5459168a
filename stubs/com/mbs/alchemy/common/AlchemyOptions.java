// Stand-in for AlchemyOptions of the outside push SDK (not served by any registry): the push app
// id, channel and server URL, kept as given.
package com.mbs.alchemy.common;

public final class AlchemyOptions {
    private final String appId;
    private String channel;
    private String serverUrl;

    private AlchemyOptions(String appId) {
        this.appId = appId;
    }

    public static Builder newBuilder(String appId) {
        return new Builder(appId);
    }

    public String getAppId() {
        return appId;
    }

    public String getChannel() {
        return channel;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public static final class Builder {
        private final AlchemyOptions options;

        private Builder(String appId) {
            options = new AlchemyOptions(appId);
        }

        public Builder channel(String channel) {
            options.channel = channel;
            return this;
        }

        public Builder serverUrl(String serverUrl) {
            options.serverUrl = serverUrl;
            return this;
        }

        public AlchemyOptions build() {
            return options;
        }
    }
}
