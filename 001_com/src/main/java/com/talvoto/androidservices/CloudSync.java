/*
 * Keeps a JSON key-value store in memory and syncs it with a per-player cloud snapshot through
 * GameServices. fetchRemoteChanges loads the snapshot and replaces local data wholesale when its
 * tag differs from the local one. commitLocalChanges runs the same fetch first and writes only
 * when nothing new was found and local edits are pending. Each save stamps a fresh tag, and play
 * time passed to commits accumulates until a save is attempted, then is added to the last known
 * remote total.
 */
package com.talvoto.androidservices;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudSync {
    GameServices gameServices;
    ICloudSyncEventListener eventListener;
    DataSnapshot localData = new DataSnapshot(new JSONObject());
    boolean isLocalDataDirty;
    /**
     * Play time passed to commitLocalChanges but not yet saved; it survives commits that are
     * skipped because of remote changes.
     */
    long accumulatedTimePlayedMillis;
    /**
     * Time played reported by the last loaded snapshot, or the total most recently sent to
     * saveSnapshot.
     */
    long prevRemoteTimePlayedMillis;
    private final String SNAPSHOT_NAME_PREFIX = "cpnp-snapshot";
    private final int CLOUD_SERVICES_VERSION_CODE = 2;

    public interface ICloudSyncEventListener {
        public void onRemoteChangesFetched(boolean changesAquired);

        public void onCommitLocalChangesFoundRemoteChanges();

        public void onCommitLocalChangesFinished(boolean success);
    }

    interface IFetchRemoteChangesListenerInternal {
        public void onRemoteChangesFetched(boolean changesAquired);
    }

    public CloudSync(GameServices gameServices, ICloudSyncEventListener listener) {
        this.gameServices = gameServices;
        gameServices.setSnapshotsResolutionPolicy(1);
        eventListener = listener;
    }

    /**
     * A missing key reads as the empty string.
     */
    public String getString(String key) {
        return localData.data.optString(key, "");
    }

    /**
     * Only a successful put marks the store dirty, and that flag is what
     * commitLocalChangesInternal checks before saving.
     */
    public void setString(String key, String value) {
        try {
            localData.data.put(key, value);
            isLocalDataDirty = true;
        } catch (JSONException ex) {
            Debug.Log("CloudSync.setString exception", ex);
        }
    }

    /**
     * An empty player id gives an empty name, which makes both fetch and commit return early. For
     * player "p1" the name is "cpnp-snapshot-p1".
     */
    String getSnapshotName() {
        String playerId = gameServices.getPlayerId();
        return playerId.length() > 0 ? SNAPSHOT_NAME_PREFIX + "-" + playerId : "";
    }

    public void fetchRemoteChanges() {
        Debug.Log("CloudSync.fetchRemoteChanges");
        fetchRemoteChangesInternal(new IFetchRemoteChangesListenerInternal() {
            @Override
            public void onRemoteChangesFetched(boolean changesAquired) {
                if (eventListener != null) {
                    eventListener.onRemoteChangesFetched(changesAquired);
                }
            }
        });
    }

    void fetchRemoteChangesInternal(final IFetchRemoteChangesListenerInternal listener) {
        Debug.Log("CloudSync.fetchRemoteChangesInternal");
        String snapshotName = getSnapshotName();
        // Returns without calling the listener, so neither fetchRemoteChanges nor
        // commitLocalChanges produces any event when there is no player id.
        if (snapshotName.length() == 0) {
            Debug.Log("CloudSync.fetchRemoteChangesInternal snapshot not available");
            return;
        }
        gameServices.loadSnapshot(snapshotName, new GameServices.ILoadSnapshotListener() {
            @Override
            public void onLoadFinished(byte[] remoteData, long remoteTimePlayedMillis) {
                // A null payload counts as no changes and leaves prevRemoteTimePlayedMillis
                // unchanged.
                if (remoteData != null) {
                    boolean changesAquired = processFetchedRemoteData(remoteData);
                    prevRemoteTimePlayedMillis = remoteTimePlayedMillis;
                    if (listener != null) {
                        listener.onRemoteChangesFetched(changesAquired);
                    }
                } else if (listener != null) {
                    listener.onRemoteChangesFetched(false);
                }
            }
        });

    }

    /**
     * Any tag difference, older or newer, lets the remote copy win and drops unsaved local edits
     * by clearing the dirty flag. Equal tags keep local data and any pending edits.
     */
    boolean processFetchedRemoteData(byte[] remoteData) {
        DataSnapshot remoteDataSnapshot = new DataSnapshot(remoteData);
        Debug.Log("CloudSync.processFetchedRemoteData local tag: " + localData.getTag() + ", remote tag: " + remoteDataSnapshot.getTag() + ", remote data size: " + remoteData.length);
        boolean remoteChangesAquired = false;
        if (remoteDataSnapshot.getTag() != localData.getTag()) {
            localData = remoteDataSnapshot;
            isLocalDataDirty = false;
            remoteChangesAquired = true;
        }

        Debug.Log("CloudSync.processFetchedRemoteData found changes: " + remoteChangesAquired);
        return remoteChangesAquired;
    }

    public void commitLocalChanges(final long timePlayedMillisSincePrevCommit) {
        Debug.Log("CloudSync.commitLocalChanges, timePlayedMillisSincePrevCommit: " + timePlayedMillisSincePrevCommit);
        // Added before the fetch, so time from a commit skipped for remote changes is still
        // counted by the next one that saves.
        accumulatedTimePlayedMillis += timePlayedMillisSincePrevCommit;
        fetchRemoteChangesInternal(new IFetchRemoteChangesListenerInternal() {
            @Override
            public void onRemoteChangesFetched(boolean changesFound) {
                if (changesFound) {
                    Debug.Log("CloudSync.commitLocalChanges found remote changes, skipping commit");
                    if (eventListener != null) {
                        eventListener.onCommitLocalChangesFoundRemoteChanges();
                    }
                } else {
                    Debug.Log("CloudSync.commitLocalChanges found no remote changes, proceeding with commit");
                    commitLocalChangesInternal(timePlayedMillisSincePrevCommit);
                }
            }
        });
    }

    /**
     * With no pending edits it returns without saving and without an event, so
     * onCommitLocalChangesFinished only follows a real save attempt.
     */
    void commitLocalChangesInternal(long timePlayedMillisSincePrevCommit) {
        Debug.Log("CloudSync.commitLocalChangesInternal, isLocalDataDirty: " + isLocalDataDirty);
        if (isLocalDataDirty == false) {
            return;
        }

        String snapshotName = getSnapshotName();
        if (snapshotName.length() == 0) {
            Debug.Log("CloudSync.commitLocalChangesInternal snapshot not available");
            return;
        }

        // Cleared before the save is sent, so a failed save is reported only through
        // onCommitLocalChangesFinished(false), and the store stays clean until the next edit.
        isLocalDataDirty = false;
        // Wall-clock time becomes the tag that later fetches compare in processFetchedRemoteData.
        long newTag = System.currentTimeMillis();
        localData.setTag(newTag);
        localData.setVersionCode(CLOUD_SERVICES_VERSION_CODE);
        byte[] newData = localData.data.toString().getBytes(DataSnapshot.CHAR_SET);
        // Example: the last remote snapshot reported 60000 ms and 15000 ms have accumulated, so
        // 75000 ms is saved and becomes the new baseline, and the accumulator restarts at zero.
        long timePlayedMillis = prevRemoteTimePlayedMillis + accumulatedTimePlayedMillis;
        prevRemoteTimePlayedMillis = timePlayedMillis;
        accumulatedTimePlayedMillis = 0;
        Debug.Log("CloudSync.commitLocalChanges new tag: " + newTag + ", data size: " + newData.length + ", time played millis: " + timePlayedMillis);
        gameServices.saveSnapshot(snapshotName, newData, "", timePlayedMillis, -1L, new GameServices.ISaveSnapshotListener() {
            @Override
            public void onSaveFinished(boolean success) {
                Debug.Log("CloudSync.commitLocalChanges finished, success: " + success);
                if (eventListener != null) {
                    eventListener.onCommitLocalChangesFinished(success);
                }
            }
        });
    }
}
