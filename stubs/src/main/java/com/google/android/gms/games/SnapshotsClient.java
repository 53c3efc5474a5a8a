// Stand-in for the Play Games services library (see README.md): only what the project calls.
// Saved games live in memory for the process and are shared by every client, so two clients act as
// two phones of one account. A saved game that is open can't be opened again until it is committed
// or discarded.
package com.google.android.gms.games;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SnapshotsClient {
    static final Map<String, Snapshot> SAVED_GAMES = new LinkedHashMap<>();
    static final Set<String> OPEN = new HashSet<>();

    public static class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        public boolean isConflict() {
            return false;
        }

        public T getData() {
            return data;
        }
    }

    /** The snapshot handed out is a copy: nothing is kept until commitAndClose. */
    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        if (OPEN.contains(name)) {
            return Task.forException(new IllegalStateException("Saved game " + name + " is already open"));
        }
        Snapshot saved = SAVED_GAMES.get(name);
        if (saved == null) {
            if (!createIfNotFound) {
                return Task.forException(new IllegalArgumentException("No saved game named " + name));
            }
            saved = new Snapshot(new SnapshotMetadata(name, null, SnapshotMetadata.PLAYED_TIME_UNKNOWN, -1), new SnapshotContents(new byte[0]));
            SAVED_GAMES.put(name, saved);
        }
        OPEN.add(name);
        return Task.forResult(new DataOrConflict<>(new Snapshot(saved.getMetadata(), new SnapshotContents(contentsOf(saved)))));
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        SnapshotMetadata old = snapshot.getMetadata();
        SnapshotMetadata metadata = new SnapshotMetadata(old.getUniqueName(),
                change.getDescription() != null ? change.getDescription() : old.getDescription(),
                change.getPlayedTimeMillis() != null ? change.getPlayedTimeMillis() : old.getPlayedTime(),
                change.getProgressValue() != null ? change.getProgressValue() : old.getProgressValue());
        SAVED_GAMES.put(old.getUniqueName(), new Snapshot(metadata, new SnapshotContents(contentsOf(snapshot))));
        OPEN.remove(old.getUniqueName());
        return Task.forResult(metadata);
    }

    /** Closes the snapshot and keeps nothing of what was written to it. */
    public Task<Void> discardAndClose(Snapshot snapshot) {
        OPEN.remove(snapshot.getMetadata().getUniqueName());
        return Task.forResult(null);
    }

    private static byte[] contentsOf(Snapshot snapshot) {
        try {
            return snapshot.getSnapshotContents().readFully();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Task<AnnotatedData<SnapshotMetadataBuffer>> load(boolean forceReload) {
        ArrayList<SnapshotMetadata> list = new ArrayList<>();
        for (Snapshot saved : SAVED_GAMES.values()) {
            list.add(saved.getMetadata());
        }
        return Task.forResult(new AnnotatedData<>(new SnapshotMetadataBuffer(list)));
    }

    public Task<String> delete(SnapshotMetadata metadata) {
        if (SAVED_GAMES.remove(metadata.getUniqueName()) == null) {
            return Task.forException(new IllegalArgumentException("No saved game named " + metadata.getUniqueName()));
        }
        return Task.forResult(metadata.getUniqueName());
    }
}
