// Stand-in for the Play Games services library (see README.md): only what the project calls.
package com.google.android.gms.games.snapshot;

/**
 * The library declares this as an interface; this stub is a class built from constructor values.
 */
public class SnapshotMetadata {
    public static final long PLAYED_TIME_UNKNOWN = -1;

    private final String uniqueName;
    private final String description;
    private final long playedTime;
    private final long progressValue;

    public SnapshotMetadata(String uniqueName, String description, long playedTime, long progressValue) {
        this.uniqueName = uniqueName;
        this.description = description;
        this.playedTime = playedTime;
        this.progressValue = progressValue;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getDescription() {
        return description;
    }

    public long getPlayedTime() {
        return playedTime;
    }

    public long getProgressValue() {
        return progressValue;
    }
}
