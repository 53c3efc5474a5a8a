// Stand-in for the Play Games services library (see README.md): only what the project calls.
package com.google.android.gms.games.snapshot;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SnapshotMetadataBuffer implements Iterable<SnapshotMetadata> {
    private final List<SnapshotMetadata> items;

    public SnapshotMetadataBuffer(List<SnapshotMetadata> items) {
        this.items = new ArrayList<>(items);
    }

    public int getCount() {
        return items.size();
    }

    @Override
    public Iterator<SnapshotMetadata> iterator() {
        return items.iterator();
    }

    /** Metadata taken from the buffer is not to be used after this. */
    public void release() {
        items.clear();
    }
}
