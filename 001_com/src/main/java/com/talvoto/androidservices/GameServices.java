/*
 * Wraps Play Games achievements and saved-game snapshots for one activity, using the shared
 * GamesSignIn for the connection state and the clients. Each achievement and snapshot operation
 * first checks isConnected and quietly does nothing if it is false. Snapshot work is asynchronous.
 * openSnapshot and loadAllSnapshotsMetadata register task callbacks on the activity, and reads,
 * writes, bulk loads and deletes are built as chains of listener callbacks on top of those two
 * methods. Bulk loading keeps a first-in-first-out list of names in queuedSnapshotLoads and loads
 * one name at a time, each completion starting the next, and sends every successful load to the
 * event listener.
 */
package com.talvoto.androidservices;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.ArrayList;

public class GameServices
{
    /**
     * Request code passed with the achievements intent so the activity can tell that activity
     * result apart from others.
     */
    private static final int RC_ACHIEVEMENT_UI = 9003;

    /**
     * Receives the unique name and raw bytes of every snapshot that loads successfully, from both
     * the bulk queue and single loadSnapshot calls.
     */
    public interface IGameServicesEventListener
    {
        void onSnapshotLoaded(String name, byte[] data);
    }

    /**
     * Gets the metadata buffer, or null if any step failed; when it gets a non-null buffer, the
     * receiver owns it and must release it.
     */
    interface ILoadAllSnapshotMetadataListener
    {
        void onCompleted(SnapshotMetadataBuffer bufferOrNull);
    }

    /**
     * Gets null when there is no client, when the task fails, when there is a conflict or when an
     * exception occurs; a non-null snapshot is open and must end with either commitAndClose or
     * discardAndClose.
     */
    interface IOpenSnapshotListener
    {
        void onCompleted(Snapshot snapshotOrNull);
    }

    interface IFinishDeletingSnapshotListener
    {
        void onCompleted(boolean success);
    }

    IGameServicesEventListener eventListener;

    /**
     * True only when a sign-in helper exists and it reports authenticated; the snapshot and
     * achievement methods below test this before doing any work.
     */
    public boolean isConnected() {
        return gamesSignIn != null && gamesSignIn.isSignedIn();
    }
    /**
     * Empty when there is no sign-in helper; otherwise whatever id GamesSignIn holds, which stays
     * empty until its current-player fetch succeeds.
     */
    public String getPlayerId() {
        return gamesSignIn != null ? gamesSignIn.getPlayerId() : "";
    }

    Activity activity;
    GamesSignIn gamesSignIn;

    public GameServices(Activity activity, GamesSignIn gamesSignIn)
    {
        this.activity = activity;
        this.gamesSignIn = gamesSignIn;
    }

    /**
     * Unique names waiting for loadNextQueuedSnapshot; a name is added only if it is not already
     * present, and the front entry is removed before its load starts.
     */
    ArrayList<String> queuedSnapshotLoads = new ArrayList<String>();
    /**
     * Passed unchanged as the conflict resolution policy to SnapshotsClient.open.
     */
    int snapshotsResolutionPolicy = 4;

    public void setEventListener(IGameServicesEventListener eventListener)
    {
        this.eventListener = eventListener;
    }

    /**
     * Read when each open starts, so a change affects later opens only, not ones already in
     * flight.
     */
    public void setSnapshotsResolutionPolicy(int resolutionPolicy) {
        snapshotsResolutionPolicy = resolutionPolicy;
    }

    /**
     * Fetches the achievements intent asynchronously and launches it for a result; failures in
     * either step are only logged.
     */
    public void showAchievements()
    {
        if (!isConnected())
            return;

        Debug.Log("GameServices.showAchievements");
        AchievementsClient ac = gamesSignIn.getAchievementsClient();
        // GamesSignIn returns null here when it is not authenticated.
        if (ac == null) {
            return;
        }

        Task<Intent> intentTask = ac.getAchievementsIntent();

        // Registering with the activity ties the callback to that activity's lifecycle.
        intentTask.addOnCompleteListener(activity, new OnCompleteListener<Intent>() {
            @Override
            public void onComplete(Task<Intent> task) {
                if (task.isSuccessful()) {
                    Debug.Log("GameServices.showAchievements getAchievementsIntent succeeded");
                    // Catches the case where no activity can handle the intent, or launching it is
                    // not permitted.
                    try {
                        Intent intent = task.getResult();
                        activity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                    } catch (ActivityNotFoundException | SecurityException e) {
                        /*ERRORS WHEN STARTING ACTIVITY*/
                        Debug.Log("GameServices.showAchievements startActivityForResult exception", e);
                    }
                } else {
                    /*ERRORS FROM INTENT FETCHING*/
                    Debug.Log("GameServices.showAchievements getAchievementsIntent failed", task.getException());
                }
            }
        });
    }

    /**
     * Incremental achievements get an absolute step count through setSteps, not an addition:
     * passing 5 sets the steps to 5. Non-incremental ones are unlocked only when stepsCompleted is
     * above zero, so passing 0 does nothing. No result is reported back to the caller.
     */
    public void reportAchievementProgress(String id, int stepsCompleted, boolean isIncremental)
    {
        if (!isConnected())
            return;

        AchievementsClient achievementsClient = gamesSignIn.getAchievementsClient();
        if (achievementsClient == null) {
            return;
        }

        Debug.Log("reportAchievementProgress: " + id + ", stepsCompleted: " + stepsCompleted + ", isIncremental: " + isIncremental);
        if(isIncremental) {
            achievementsClient.setSteps(id, stepsCompleted);
        } else {
            if (stepsCompleted > 0) {
                achievementsClient.unlock(id);
            }
        }
    }

    /* Snapsnots related functionalities */

    public void loadAllSnapshots()
    {
        if (!isConnected())
            return;

        Debug.Log("GameServices.loadAllSnapsnots");

        // Lists every snapshot's metadata, queues each name not already queued, releases the
        // buffer, then starts the sequential load chain.
        loadAllSnapshotsMetadata(new ILoadAllSnapshotMetadataListener() {
            @Override
            public void onCompleted(SnapshotMetadataBuffer bufferOrNull)
            {
                if (bufferOrNull == null) {
                    return;
                }

                // Only the name strings are kept from each entry, because the entries belong to
                // the buffer that is released below.
                for (SnapshotMetadata m : bufferOrNull) {
                    String name = m.getUniqueName();
                    Debug.Log(
                        "GameServices.loadAllSnapsnots queueing load: " + name +
                            ", time played millis: " + m.getPlayedTime() + ", progress value: " + m.getProgressValue()
                    );
                    // The check stops a second loadAllSnapshots call from queueing the same
                    // snapshot twice while it is still waiting.
                    if (!queuedSnapshotLoads.contains(name)) {
                        queuedSnapshotLoads.add(name);
                    }
                }

                Debug.Log("GameServices.loadAllSnapshots releasing metadata buffer");
                // Released here because this listener owns the buffer; none of its
                // SnapshotMetadata entries may be used after this call.
                bufferOrNull.release();

                loadNextQueuedSnapshot();
            }
        });
    }

    /**
     * Removes the front name, loads it, and from the completion callback calls itself again
     * whether or not that load worked. For a queue of a and b it loads a, then b, then finds the
     * queue empty and stops.
     */
    void loadNextQueuedSnapshot()
    {
        // A disconnect ends the chain and leaves any remaining names queued for a later call.
        if (!isConnected())
            return;

        Debug.Log("GameServices.loadNextQueuedSnapshot remaining: " + queuedSnapshotLoads.size());

        if (queuedSnapshotLoads.isEmpty()) {
            return;
        }
        // The name is removed before the asynchronous load, so the recursive call from the
        // callback moves on to the next entry.
        final String name = queuedSnapshotLoads.get(0);
        queuedSnapshotLoads.remove(0);

        loadSnapsnotAsync(name, new ILoadSnapshotListener() {
            @Override
            public void onLoadFinished(byte[] dataBytesOrNull, long timePlayedMillis) {
                if (dataBytesOrNull != null) {
                    Debug.Log("GameServices.loadNextQueuedSnapshot loadSnapshot finished successfully");
                    if (eventListener != null) {
                        eventListener.onSnapshotLoaded(name, dataBytesOrNull);
                    }
                    // Both branches continue the chain, so one unreadable snapshot does not stop
                    // the others from loading.
                    loadNextQueuedSnapshot();
                } else {
                    Debug.Log("GameServices.loadNextQueuedSnapshot loadSnapshot failed");
                    loadNextQueuedSnapshot();
                }
            }
        });
    }

    /**
     * dataOrNull is null on failure, and timePlayedMillis is then 0.
     */
    public interface ILoadSnapshotListener
    {
        void onLoadFinished(byte[] dataOrNull, long timePlayedMillis);
    }

    /**
     * Loads one snapshot by name. On success it reports to both the given listener and
     * eventListener; on failure it reports only to the given listener, with null and 0. When not
     * connected it returns with no callback at all.
     */
    public void loadSnapshot(final String name, final ILoadSnapshotListener listener)
    {
        if (!isConnected())
            return;

        Debug.Log("GameServices.loadSnapsnot: " + name);

        loadSnapsnotAsync(name, new ILoadSnapshotListener() {
            @Override
            public void onLoadFinished(byte[] dataBytesOrNull, long timePlayedMillis)
            {
                if (dataBytesOrNull != null) {
                    Debug.Log("GameServices.loadSnapshot finished successfully");
                    if (listener != null) {
                        listener.onLoadFinished(dataBytesOrNull, timePlayedMillis);
                    }
                    if (eventListener != null) {
                        eventListener.onSnapshotLoaded(name, dataBytesOrNull);
                    }
                } else {
                    Debug.Log("GameServices.loadSnapshot failed");
                    if (listener != null) {
                        listener.onLoadFinished(null, 0);
                    }
                }
            }
        });
    }

    /**
     * Opens without creating, so an unknown name fails and gives null. The listener must be
     * non-null, because the failure path calls it without a check. When not connected, no callback
     * happens.
     */
    void loadSnapsnotAsync(final String name, final ILoadSnapshotListener listener)
    {
        if (!isConnected())
            return;

        openSnapshot(name, false, new IOpenSnapshotListener() {
            @Override
            public void onCompleted(Snapshot snapshotOrNull)
            {
                if (snapshotOrNull != null) {
                    finishLoadingSnapshotSync(name, snapshotOrNull, listener);
                } else {
                    listener.onLoadFinished(null, 0);
                }
            }
        });
    }

    /**
     * Reads the whole contents synchronously, turns an unknown played time into 0, and closes the
     * snapshot without writing before it reports. For example, a 120-byte snapshot with
     * PLAYED_TIME_UNKNOWN is reported as those 120 bytes and 0 ms.
     */
    void finishLoadingSnapshotSync(String name, Snapshot snapshot, ILoadSnapshotListener listener)
    {
        try {
            byte[] bytes = snapshot.getSnapshotContents().readFully();

            long playedTime = snapshot.getMetadata().getPlayedTime();
            if (playedTime == SnapshotMetadata.PLAYED_TIME_UNKNOWN) {
                playedTime = 0;
            }
            // Discarded right after the bytes and played time are copied out, so the name can be
            // opened again.
            discardSnapshot(snapshot);

            Debug.Log("GameServices.finishLoadingSnapshotSync: snapshot read: " + name + ", data size: " + bytes.length + ", time played millis: " + playedTime);

            if (listener != null) {
                listener.onLoadFinished(bytes, playedTime);
            }
        } catch (IOException e) {
            // The snapshot is closed on a read error too, before null is reported.
            Debug.Log("GameServices.finishLoadingSnapshotSync exception while reading data", e);
            discardSnapshot(snapshot);
            listener.onLoadFinished(null, 0);
        }
    }

    /**
     * Closes a snapshot that was opened only to be read, so the name can be opened again.
     */
    void discardSnapshot(Snapshot snapshot)
    {
        // When there is no client, for example after sign-out, nothing is closed.
        SnapshotsClient snapshotsClient = gamesSignIn.getSnapshotsClient();
        if (snapshotsClient != null) {
            snapshotsClient.discardAndClose(snapshot);
        }
    }

    public interface ISaveSnapshotListener
    {
        void onSaveFinished(boolean success);
    }

    /**
     * Opens the snapshot, creating it if needed, overwrites its contents with data and commits the
     * metadata changes. data must be non-null, because the log line reads its length. true means
     * commitAndClose was issued; the outcome of its returned task is not waited for here. When not
     * connected, no callback happens.
     */
    public void saveSnapshot(final String name, final byte[] data, final String description, final long timePlayedMillis, final long progressValue, final ISaveSnapshotListener listener)
    {
        if (!isConnected())
            return;

        Debug.Log("GameServices.saveSnapshot: " + name + ", data size: " + data.length + ", description: " + description + ", time played millis: " + timePlayedMillis + ", progress value: " + progressValue);

        openSnapshot(name, true, new IOpenSnapshotListener() {
            @Override
            public void onCompleted(Snapshot snapshotOrNull)
            {
                if (snapshotOrNull != null) {

                    snapshotOrNull.getSnapshotContents().writeBytes(data);

                    // Only fields set on the builder are changed. A null or empty description, or
                    // a negative played time or progress value such as -1, leaves that stored
                    // field as it was.
                    SnapshotMetadataChange.Builder b  = new SnapshotMetadataChange.Builder();
                    if (description != null && !description.isEmpty()) {
                        b.setDescription(description);
                    }
                    if (timePlayedMillis >= 0) {
                        b.setPlayedTimeMillis(timePlayedMillis);
                    }
                    if (progressValue >= 0) {
                        b.setProgressValue(progressValue);
                    }
                    SnapshotMetadataChange metadataChange = b.build();

                    SnapshotsClient snapshotsClient = gamesSignIn.getSnapshotsClient();
                    if (snapshotsClient != null) {
                        Debug.Log("GameServices.saveSnapshot commit and close");
                        snapshotsClient.commitAndClose(snapshotOrNull, metadataChange);
                        if (listener != null) {
                            listener.onSaveFinished(true);
                        }
                    } else {
                        // Without a client, the opened snapshot is not committed, and failure is
                        // reported.
                        if (listener != null) {
                            listener.onSaveFinished(false);
                        }
                    }
                } else if (listener != null) {
                    listener.onSaveFinished(false);
                }
            }
        });
    }

    /**
     * Finds the snapshot by listing all metadata and matching the unique name, because deletion
     * takes a SnapshotMetadata and not a name. Only the first match is deleted, and nothing is
     * reported to the caller.
     */
    public void deleteSnapshot(final String name)
    {
        if (!isConnected())
            return;

        Debug.Log("GameServices.deleteSnapshot: " + name);

        loadAllSnapshotsMetadata(new ILoadAllSnapshotMetadataListener() {
            @Override
            public void onCompleted(SnapshotMetadataBuffer bufferOrNull)
            {
                if (bufferOrNull == null) {
                    return;
                }

                for (SnapshotMetadata m : bufferOrNull) {
                    if (m.getUniqueName().equals(name)) {
                        Debug.Log("GameServices.deleteSnapshot found match: " + name);
                        finishDeletingSnapshot(m, new IFinishDeletingSnapshotListener() {
                            @Override
                            public void onCompleted(boolean success) {
                                Debug.Log("GameServices.deleteSnapshot releasing metadata buffer");
                                // The buffer is released only after the delete finishes, because
                                // the metadata entry passed to delete belongs to that buffer.
                                bufferOrNull.release();
                            }
                        });

                        // Returns early so the release below is skipped; the delete callback above
                        // releases the buffer instead.
                        return;
                    }
                }

                Debug.Log("GameServices.deleteSnapshot not found: " + name);

                Debug.Log("GameServices.deleteSnapshot releasing metadata buffer");
                bufferOrNull.release();
            }
        });
    }

    /**
     * Deletes the snapshot that the metadata describes. With no client, the listener gets false at
     * once, synchronously.
     */
    void finishDeletingSnapshot(SnapshotMetadata metadata, IFinishDeletingSnapshotListener listener)
    {
        SnapshotsClient snapshotsClient
            = isConnected() ? gamesSignIn.getSnapshotsClient() : null;

        if (snapshotsClient == null) {
            if (listener != null) {
                listener.onCompleted(false);
            }
            return;
        }

        Debug.Log("GameServices.finishDeletingSnapshot");

        Task<String> task = snapshotsClient.delete(metadata);

        task.addOnCompleteListener(activity, new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful()) {
                    Debug.Log("GameServices.finishDeletingSnapshot deleted successfully");
                    if (listener != null) {
                        listener.onCompleted(true);
                    }
                } else {
                    Debug.Log("GameServices.finishDeletingSnapshot task failed", task.getException());
                    if (listener != null) {
                        listener.onCompleted(false);
                    }
                }
            }
        });
    }

    /**
     * Passes the listener either the metadata buffer or null. It gives null when not connected,
     * when the task fails or when the result holds no buffer, and the null comes synchronously in
     * the first case.
     */
    void loadAllSnapshotsMetadata(ILoadAllSnapshotMetadataListener listener)
    {
        SnapshotsClient snapshotsClient
            = isConnected() ? gamesSignIn.getSnapshotsClient() : null;

        if (snapshotsClient == null) {
            if (listener != null) {
                listener.onCompleted(null);
            }
            return;
        }

        Debug.Log("GameServices.loadAllSnapshotMetadata");

        // false lets the client answer from its cached data instead of forcing a reload from the
        // server.
        Task<AnnotatedData<SnapshotMetadataBuffer>> task = snapshotsClient.load(false);
        task.addOnCompleteListener(activity, new OnCompleteListener<AnnotatedData<SnapshotMetadataBuffer>>() {
            @Override
            public void onComplete(Task<AnnotatedData<SnapshotMetadataBuffer>> task) {
                if (!task.isSuccessful()) {

                    Debug.Log("GameServices.loadAllSnapshotMetadata load task failed", task.getException());

                    if (listener != null) {
                        listener.onCompleted(null);
                    }
                } else {
                    AnnotatedData<SnapshotMetadataBuffer> result = task.getResult();
                    SnapshotMetadataBuffer buffer = result.get();

                    if (buffer == null) {

                        Debug.Log("GameServices.loadAllSnapshotMetadata buffer unexpectedly nil");

                        if (listener != null) {
                            listener.onCompleted(null);
                        }
                    } else {

                        Debug.Log("GameServices.loadAllSnapshotMetadata found snapshots: " + buffer.getCount());

                        if (listener != null) {
                            listener.onCompleted(buffer);
                        }
                    }
                }
            }
        });
    }

    /**
     * Opens a snapshot with the configured resolution policy and gives the listener the open
     * snapshot, or null. With no client, the null comes synchronously; otherwise it comes through
     * the activity-bound task callback.
     */
    void openSnapshot(final String name, final boolean createIfNonExistant, final IOpenSnapshotListener listener)
    {
        Debug.Log("GameServices.openSnapshot: " + name);

        SnapshotsClient snapshotsClient = isConnected() ? gamesSignIn.getSnapshotsClient(): null;
        if (snapshotsClient == null) {
            if (listener != null) {
                listener.onCompleted(null);
            }
            return;
        }

        Task<SnapshotsClient.DataOrConflict<Snapshot>> task = snapshotsClient.open(name, createIfNonExistant, snapshotsResolutionPolicy);

        task.addOnCompleteListener(activity, new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
            @Override
            public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
            {
                if (!task.isSuccessful()) {

                    Debug.Log("GameServices.openSnapshot task failed", task.getException());

                    if (listener != null) {
                        listener.onCompleted(null);
                        return;
                    }
                } else {
                    try {
                        SnapshotsClient.DataOrConflict<Snapshot> result = task.getResult();

                        // A conflict that the resolution policy did not settle is treated as a
                        // failure rather than resolved here.
                        if (result.isConflict()) {

                            Debug.Log("GameServices.openSnapshot snapshot is unexpectedly in conflict");

                            if (listener != null) {
                                listener.onCompleted(null);
                                return;
                            }
                        } else {
                            Debug.Log("GameServices.openSnapshot succeeded");

                            Snapshot snapshot = result.getData();
                            if (listener != null) {
                                listener.onCompleted(snapshot);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        Debug.Log("GameServices.openSnapshot exception while loading data", e);
                        if (listener != null) {
                            listener.onCompleted(null);
                        }
                    }
                }
            }
        });
    }
}
