// Stand-in for the Play Games services library (see README.md): only what the project calls.
// A field left unset is null and leaves the saved game's value as it was.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {
    private final String description;
    private final Long playedTimeMillis;
    private final Long progressValue;

    private SnapshotMetadataChange(Builder builder) {
        description = builder.description;
        playedTimeMillis = builder.playedTimeMillis;
        progressValue = builder.progressValue;
    }

    public String getDescription() {
        return description;
    }

    public Long getPlayedTimeMillis() {
        return playedTimeMillis;
    }

    public Long getProgressValue() {
        return progressValue;
    }

    public static class Builder {
        private String description;
        private Long playedTimeMillis;
        private Long progressValue;

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setPlayedTimeMillis(long playedTimeMillis) {
            this.playedTimeMillis = playedTimeMillis;
            return this;
        }

        public Builder setProgressValue(long progressValue) {
            this.progressValue = progressValue;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(this);
        }
    }
}
