/*
 * Base for the Robolectric tests: before each test it resets the Play Games and billing account
 * state, turns logging on and builds a fresh Activity. Every listener call becomes one line of
 * text in calls, which tests compare as a whole list. Helpers run the main looper, wait for
 * callbacks from other threads, read the log lines and sign in.
 */
package com.talvoto.androidservices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingAccountForTesting;
import com.google.android.gms.games.PlayGames;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Joins the classes as the game does: one Activity, the game's listeners (all recorded in calls),
 * and the stand-ins' account reset before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServicesTestCase implements GamesSignIn.IGamesSignInListener,
        GameServices.IGameServicesEventListener, CloudSync.ICloudSyncEventListener,
        IStoreControllerEventListener, AdService.ICheckLocationListener
{
    Activity activity;
    /**
     * Synchronized because AdService callbacks add to it from another thread while awaitCall reads
     * it.
     */
    final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUpPhone()
    {
        // Both resets keep account state from one test out of the next; logging is re-enabled
        // because a test turns it off.
        PlayGames.resetForTesting();
        BillingAccountForTesting.reset();
        Debug.SetLoggingEnabled(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    static void idle()
    {
        // Runs every task the main looper has due now without moving its clock; delayed tasks wait
        // for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis)
    {
        // Moves the looper clock forward by millis and runs the tasks that fall due, such as a
        // failure posted two seconds later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the first callback that comes on another thread, as AdService's does. */
    void awaitCall() throws InterruptedException
    {
        // Polls every 20 ms for up to 20 seconds and returns without error on timeout, so a caller
        // that reads calls.get(0) then fails.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20); calls.isEmpty() && System.nanoTime() < end; ) {
            Thread.sleep(20);
        }
    }

    static List<String> logs()
    {
        // Keeps only the message text under this tag, in the order logged.
        return ShadowLog.getLogsForTag("DireAndroidServices").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /** Signs the account in through GamesSignIn, as the game does, and gives GameServices on it. */
    GameServices signedInGameServices()
    {
        GamesSignIn signIn = new GamesSignIn(activity, this);
        // Idling lets the sign-in finish, and clearing calls keeps its callbacks out of each
        // test's expected list.
        signIn.beginInteractiveSignIn();
        idle();
        calls.clear();
        return new GameServices(activity, signIn);
    }

    void record(String call) { calls.add(call); }

    @Override public void onSignInSucceeded() { record("signInSucceeded"); }
    @Override public void onSignInFailed() { record("signInFailed"); }
    @Override public void onGameServicesSignInCompleted() { record("gameServicesSignInCompleted"); }
    @Override public void onSnapshotLoaded(String name, byte[] data) { record("snapshotLoaded " + name + " " + new String(data)); }
    @Override public void onRemoteChangesFetched(boolean changes) { record("remoteChangesFetched " + changes); }
    @Override public void onCommitLocalChangesFoundRemoteChanges() { record("commitFoundRemoteChanges"); }
    @Override public void onCommitLocalChangesFinished(boolean success) { record("commitFinished " + success); }
    @Override public void onConnected(boolean success) { record("connected " + success); }
    @Override public void onProductFetched(String id, String price, int cents, String currency) { record("productFetched " + id + " " + price + " " + cents + " " + currency); }
    /**
     * Records only the id, not the message.
     */
    @Override public void onProductFetchFailed(String id, String message) { record("productFetchFailed " + id); }
    @Override public void onStartedRestoringPurchases() { record("startedRestoring"); }
    @Override public void onPurchaseRestored(String id) { record("purchaseRestored " + id); }
    @Override public void onFinishedRestoringPurchases(boolean success) { record("finishedRestoring " + success); }
    @Override public void onPurchaseSucceeded(String id) { record("purchaseSucceeded " + id); }
    /**
     * The quotes make an empty message visible as ''.
     */
    @Override public void onPurchaseFailed(String id, String message) { record("purchaseFailed " + id + " '" + message + "'"); }
    /**
     * Matches AdServiceTest.location, so both give the same text.
     */
    @Override public void onCompleted(int locationType, int location) { record("location " + locationType + " " + location); }
}
