/*
 * Plays one session the way a game engine would, printing each callback instead of checking it. On
 * Robolectric it sets a GSM phone with network country fi, turns logging on, writes a small
 * expansion file and runs the OBB check. It then asks a loopback config server about the EEA,
 * signs in, reports achievements, and saves, loads and deletes snapshots. Finally it syncs two
 * CloudSync objects of one player and walks the store from a failed fetch to a refused purchase.
 */
package com.talvoto.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.dalmeria.apksize.PackageSizes;
import com.talvoto.androidservices.AdService;
import com.talvoto.androidservices.CloudSync;
import com.talvoto.androidservices.Debug;
import com.talvoto.androidservices.GameServices;
import com.talvoto.androidservices.GamesSignIn;
import com.talvoto.androidservices.IStoreControllerEventListener;
import com.talvoto.androidservices.StoreController;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.AdConfigServer;

/**
 * Does the game engine's part, with Robolectric as the phone: builds an Activity, creates the
 * plug-in's classes with the game's own listeners, drives each service once and prints each callback.
 * It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GameEngineExample implements GamesSignIn.IGamesSignInListener, GameServices.IGameServicesEventListener,
        CloudSync.ICloudSyncEventListener, IStoreControllerEventListener
{
    public static void main(String[] args)
    {
        // Runs this class as a JUnit test so that main can start the session; failures print their
        // traces, and the exit code is 0 only on success.
        Result result = JUnitCore.runClasses(GameEngineExample.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static void callback(String text)
    {
        System.out.println("callback: " + text);
    }

    static void runMainLooper(long millis)
    {
        // Moves the main looper clock by millis and runs what falls due; 0 runs only what is due
        // now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playOneSession() throws Exception
    {
        // Sends Robolectric's log lines, the plug-in's included, to standard output.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(telephony).setNetworkCountryIso("fi");

        System.out.println("== Logging");
        Debug.SetLoggingEnabled(true);
        Debug.Log("logging is on");

        System.out.println("== OBB check, package sizes: total " + PackageSizes.getITotalSize() + ", apk " + PackageSizes.getIApkSize());
        ShadowEnvironment.addExternalDir("sdcard");
        File obb = new File(activity.getObbDir(), "main.0." + activity.getPackageName() + ".obb");
        obb.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(obb)) {
            // 4096 bytes is far below the expected size, so the check logs a mismatch.
            out.write(new byte[4096]);
        }
        Debug.checkOBB(activity);

        System.out.println("== EEA check for ads");
        try (AdConfigServer server = new AdConfigServer(false)) {
            AdService.VENDORS_URL = server.url();
            CountDownLatch done = new CountDownLatch(1);
            // The answer comes on another thread, so the latch waits up to 20 seconds; its result
            // is ignored, and the session goes on either way.
            new AdService(activity).checkLocation((type, location) -> {
                callback("checkLocation onCompleted locationType " + type + ", location " + location);
                done.countDown();
            });
            done.await(20, TimeUnit.SECONDS);
        }

        System.out.println("== Play Games sign-in");
        GamesSignIn signIn = new GamesSignIn(activity, this);
        // Before any interactive sign-in this silent one fails, as PlugInTest expects.
        signIn.signInSilently(false);
        runMainLooper(0);
        signIn.beginInteractiveSignIn();
        runMainLooper(0);
        System.out.println("player id: " + signIn.getPlayerId());

        System.out.println("== Achievements");
        GameServices gameServices = new GameServices(activity, signIn);
        gameServices.setEventListener(this);
        gameServices.reportAchievementProgress("achievement_collector", 40, true);
        gameServices.reportAchievementProgress("achievement_first_win", 1, false);
        gameServices.showAchievements();
        runMainLooper(0);
        // Prints the request code of the activity that showAchievements started.
        System.out.println("started for result: " + shadowOf(activity).getNextStartedActivityForResult().requestCode);

        System.out.println("== Saved games");
        // Saves two slots, with 90000 and 30000 as their played times.
        gameServices.saveSnapshot("slot-1", "{\"hp\":\"10\"}".getBytes(), "Forest", 90000, 2, success -> callback("onSaveFinished " + success));
        gameServices.saveSnapshot("slot-2", "{\"hp\":\"7\"}".getBytes(), "Cave", 30000, 1, success -> callback("onSaveFinished " + success));
        runMainLooper(0);
        // The callback gets the bytes and the played time, and then the listener's
        // onSnapshotLoaded also fires.
        gameServices.loadSnapshot("slot-1", (data, played) -> callback("onLoadFinished " + new String(data) + ", played " + played));
        runMainLooper(0);
        gameServices.loadAllSnapshots();
        runMainLooper(0);
        gameServices.deleteSnapshot("slot-2");
        runMainLooper(0);

        System.out.println("== Cloud sync, two phones of one account");
        CloudSync phone = new CloudSync(gameServices, this);
        // A second GameServices on the same sign-in plays another phone of the same player, so
        // both read and write one snapshot.
        CloudSync otherPhone = new CloudSync(new GameServices(activity, signIn), this);
        phone.setString("coins", "250");
        phone.commitLocalChanges(60000);
        runMainLooper(0);
        // The first fetch finds phone's 250; the second finds nothing new.
        otherPhone.fetchRemoteChanges();
        runMainLooper(0);
        System.out.println("other phone reads coins: " + otherPhone.getString("coins"));
        otherPhone.fetchRemoteChanges();
        runMainLooper(0);
        // The wait makes phone's next commit carry a later tag than the save otherPhone fetched.
        Thread.sleep(5);
        phone.setString("coins", "300");
        phone.commitLocalChanges(5000);
        runMainLooper(0);
        otherPhone.setString("coins", "260");
        // This commit meets phone's newer save, so otherPhone ends up reading 300 and its 260 is
        // dropped.
        otherPhone.commitLocalChanges(2000);
        runMainLooper(0);
        System.out.println("other phone reads coins: " + otherPhone.getString("coins"));

        System.out.println("== Store");
        StoreController store = new StoreController(activity);
        store.addEventListener(this);
        // Queried before connect, so connected prints false.
        System.out.println("store: " + store.storeName() + ", connected: " + store.isConnected() + ", its error text: " + store.fetchErrorMessage());
        store.queueProductFetch("gems_small");
        store.processQueue();
        // A fetch without a connection fails only after 2000 ms of looper time.
        runMainLooper(2000);
        store.connect();
        runMainLooper(0);
        store.queueProductFetch("gems_small");
        store.queueProductFetch("remove_ads");
        // The purchases query runs before the two queued fetches.
        store.queryPurchases();
        runMainLooper(0);
        store.purchaseProduct(activity, "gems_small");
        // True until the looper runs and the unpaid answer arrives.
        System.out.println("purchase flow in progress: " + store.isPurchaseFlowInProgress());
        runMainLooper(0);
        // gems_huge was never fetched, so it fails as an unknown product.
        store.purchaseProduct(activity, "gems_huge");
        store.consumePurchaseForTesting("gems_small");
        // 100 ms lets the consume finish before dispose.
        runMainLooper(100);
        store.dispose();
    }

    @Override public void onSignInSucceeded() { callback("onSignInSucceeded"); }
    @Override public void onSignInFailed() { callback("onSignInFailed"); }
    @Override public void onGameServicesSignInCompleted() { callback("onGameServicesSignInCompleted"); }
    @Override public void onSnapshotLoaded(String name, byte[] data) { callback("onSnapshotLoaded " + name + ": " + new String(data)); }
    @Override public void onRemoteChangesFetched(boolean changes) { callback("onRemoteChangesFetched " + changes); }
    @Override public void onCommitLocalChangesFoundRemoteChanges() { callback("onCommitLocalChangesFoundRemoteChanges"); }
    @Override public void onCommitLocalChangesFinished(boolean success) { callback("onCommitLocalChangesFinished " + success); }
    @Override public void onConnected(boolean success) { callback("onConnected " + success); }
    @Override public void onProductFetched(String id, String price, int cents, String currency) { callback("onProductFetched " + id + " " + price + " (" + cents + " cents " + currency + ")"); }
    @Override public void onProductFetchFailed(String id, String message) { callback("onProductFetchFailed " + id + ": " + message); }
    @Override public void onStartedRestoringPurchases() { callback("onStartedRestoringPurchases"); }
    @Override public void onPurchaseRestored(String id) { callback("onPurchaseRestored " + id); }
    @Override public void onFinishedRestoringPurchases(boolean success) { callback("onFinishedRestoringPurchases " + success); }
    @Override public void onPurchaseSucceeded(String id) { callback("onPurchaseSucceeded " + id); }
    @Override public void onPurchaseFailed(String id, String message) { callback("onPurchaseFailed " + id + ": '" + message + "'"); }
}
