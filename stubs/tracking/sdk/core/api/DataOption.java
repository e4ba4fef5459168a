// Stand-in for the DataOption of the outside tracking SDK (not served by any registry): one event
// type's storage and upload limits, kept as given (null means the tracker's default).
package tracking.sdk.core.api;

public class DataOption {
    private Integer keepStashedFileCount;
    private Long maxPerFileSize;
    private Long uploadInterval;

    private DataOption() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public Integer getKeepStashedFileCount() {
        return keepStashedFileCount;
    }

    public Long getMaxPerFileSize() {
        return maxPerFileSize;
    }

    public Long getUploadInterval() {
        return uploadInterval;
    }

    public static class Builder {
        private final DataOption option = new DataOption();

        public Builder keepStashedFileCount(Integer count) {
            option.keepStashedFileCount = count;
            return this;
        }

        public Builder maxPerFileSize(Long size) {
            option.maxPerFileSize = size;
            return this;
        }

        public Builder uploadInterval(Long interval) {
            option.uploadInterval = interval;
            return this;
        }

        public DataOption build() {
            return option;
        }
    }
}
