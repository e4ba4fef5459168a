// Stand-in for the TrackerOptions of the outside tracking SDK (not served by any registry): a
// builder that keeps what it is given.
package tracking.sdk.core.api;

import java.util.HashMap;
import java.util.Map;

public class TrackerOptions {
    private String appKey;
    private String version;
    private String serverUrl;
    private Long maxSizePerUpload;
    private Long scheduleInterval;
    private final Map<String, String> extras = new HashMap<>();
    private final Map<String, DataOption> eventOptions = new HashMap<>();

    private TrackerOptions() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getAppKey() {
        return appKey;
    }

    public String getVersion() {
        return version;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public Long getMaxSizePerUpload() {
        return maxSizePerUpload;
    }

    public Long getScheduleInterval() {
        return scheduleInterval;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public Map<String, DataOption> getEventOptions() {
        return eventOptions;
    }

    public static class Builder {
        private final TrackerOptions options = new TrackerOptions();

        public Builder appKey(String appKey) {
            options.appKey = appKey;
            return this;
        }

        public Builder version(String version) {
            options.version = version;
            return this;
        }

        public Builder serverUrl(String serverUrl) {
            options.serverUrl = serverUrl;
            return this;
        }

        public Builder maxSizePerUpload(Long maxSizePerUpload) {
            options.maxSizePerUpload = maxSizePerUpload;
            return this;
        }

        public Builder scheduleInterval(Long scheduleInterval) {
            options.scheduleInterval = scheduleInterval;
            return this;
        }

        public Builder extra(String key, String value) {
            options.extras.put(key, value);
            return this;
        }

        public Builder eventOption(String eventName, DataOption option) {
            options.eventOptions.put(eventName, option);
            return this;
        }

        public TrackerOptions build() {
            return options;
        }
    }
}
