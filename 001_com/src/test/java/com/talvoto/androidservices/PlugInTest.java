/*
 * Drives each service once through its public calls and compares the recorded callbacks and log
 * lines. The services are logging, the OBB check, the package sizes, the EEA check, sign-in,
 * achievements, saved games, cloud sync between two phones, and the store without payment.
 */
package com.talvoto.androidservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dalmeria.apksize.PackageSizes;
import com.google.android.gms.games.AchievementsClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import stubs.AdConfigServer;

/** One short test for each service, as the game drives it. */
public class PlugInTest extends ServicesTestCase
{
    @Test
    public void loggingWritesUnderTheTagOnlyWhileEnabled()
    {
        // Logging is on here because ServicesTestCase enables it before each test.
        Debug.Log("while on");
        Debug.SetLoggingEnabled(false);
        Debug.Log("while off");
        assertTrue(logs().contains("while on"));
        assertFalse(logs().contains("while off"));
    }

    @Test
    public void obbCheckLogsTheMainExpansionFile() throws Exception
    {
        ShadowEnvironment.addExternalDir("sdcard");
        File obb = new File(activity.getObbDir(), "main.0." + activity.getPackageName() + ".obb");
        obb.getParentFile().mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(obb, "rw")) {
            // Sets the length to exactly 705409864 minus 43667711, or 661742153 bytes, without
            // writing data, so the sizes match.
            file.setLength(705409864L - 43667711L);
        }
        // Debug.checkOBB is expected to produce the OBBHandler lines, as the assertions show.
        Debug.checkOBB(activity);
        assertTrue(logs().contains("OBBHandler.checkOBB path: " + obb.getAbsolutePath() + ", exists: true"));
        assertTrue(logs().contains("OBBHandler.checkOBB size: 661742153, expected size: 661742153, matches: true"));
    }

    @Test
    public void packageSizesAreDecimalStrings()
    {
        // OBBHandler parses these with Long.parseLong, so they must stay decimal strings.
        assertEquals(705409864L, Long.parseLong(PackageSizes.getITotalSize()));
        assertEquals(43667711L, Long.parseLong(PackageSizes.getIApkSize()));
    }

    @Test
    public void eeaCheckTakesTheAdServiceAnswer() throws Exception
    {
        // AdConfigServer(true) gives EEA from the internet, whereas AdServiceTest's false gives
        // not-EEA.
        try (AdConfigServer server = new AdConfigServer(true)) {
            AdService.VENDORS_URL = server.url();
            new AdService(activity).checkLocation(this);
            awaitCall();
        }
        assertEquals(Arrays.asList("location " + AdService.LOCATION_TYPE_INTERNET + " " + AdService.LOCATION_EEA), calls);
    }

    @Test
    public void signInFailsSilentlyUntilTheFirstInteractiveSignIn()
    {
        GamesSignIn signIn = new GamesSignIn(activity, this);
        // A silent sign-in before any interactive one records signInFailed and leaves no snapshots
        // client.
        signIn.signInSilently(false);
        idle();
        assertEquals(null, signIn.getSnapshotsClient());
        signIn.signInSilently(true); // falls back to the interactive sign-in
        idle();
        signIn.beginInteractiveSignIn();
        idle();
        // After the interactive sign-in, a silent one succeeds; each success records
        // signInSucceeded and then gameServicesSignInCompleted.
        signIn.signInSilently(false);
        idle();
        assertEquals(Arrays.asList("signInFailed", "signInSucceeded", "gameServicesSignInCompleted",
                "signInSucceeded", "gameServicesSignInCompleted", "signInSucceeded", "gameServicesSignInCompleted"), calls);
        assertFalse(signIn.getPlayerId().isEmpty());
        assertTrue(signIn.getAchievementsClient() != null);
    }

    @Test
    public void achievementsReportProgressAndShowTheirScreen()
    {
        GameServices gameServices = signedInGameServices();
        gameServices.reportAchievementProgress("ach_steps", 7, true);
        gameServices.reportAchievementProgress("ach_unlock", 1, false);
        gameServices.showAchievements();
        idle();
        assertEquals(Integer.valueOf(7), AchievementsClient.STEPS.get("ach_steps"));
        assertTrue(AchievementsClient.UNLOCKED.contains("ach_unlock"));
        // showAchievements starts an activity for a result, with 9003 as the expected request
        // code.
        assertEquals(9003, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void savedGamesSaveLoadListAndDelete()
    {
        GameServices gameServices = signedInGameServices();
        gameServices.setEventListener(this);
        // slot1 is saved with 1500 as its played time, slot2 with -1.
        gameServices.saveSnapshot("slot1", "one".getBytes(), "first", 1500, 3, success -> record("saved " + success));
        gameServices.saveSnapshot("slot2", "two".getBytes(), "second", -1, -1, success -> record("saved " + success));
        idle();
        gameServices.loadSnapshot("slot1", (data, played) -> record("loaded " + new String(data) + " " + played));
        idle();
        // Lists both slots through onSnapshotLoaded, slot1 first and then slot2.
        gameServices.loadAllSnapshots();
        idle();
        gameServices.deleteSnapshot("slot1");
        idle();
        // After the delete, the load gives null data and 0 played.
        gameServices.loadSnapshot("slot1", (data, played) -> record("loaded " + Arrays.toString(data) + " " + played));
        idle();
        assertEquals(Arrays.asList("saved true", "saved true", "loaded one 1500", "snapshotLoaded slot1 one",
                "snapshotLoaded slot1 one", "snapshotLoaded slot2 two", "loaded null 0"), calls);
    }

    @Test
    public void cloudSyncCarriesValuesBetweenTwoPhonesOfOneAccount() throws Exception
    {
        CloudSync phoneA = new CloudSync(signedInGameServices(), this);
        CloudSync phoneB = new CloudSync(signedInGameServices(), this);
        phoneA.setString("level", "12");
        phoneA.commitLocalChanges(60000);
        idle();
        // The first fetch reports the changes from phoneA's commit, and the second reports none.
        phoneB.fetchRemoteChanges();
        idle();
        phoneB.fetchRemoteChanges();
        idle();
        Thread.sleep(5); // a commit's tag is its save time in milliseconds
        phoneA.setString("level", "13");
        phoneA.commitLocalChanges(1000);
        idle();
        phoneB.setString("coins", "5");
        // phoneA's newer commit makes this one find remote changes, so phoneB takes level 13 and
        // loses its coins edit, which reads back as an empty string.
        phoneB.commitLocalChanges(1000);
        idle();
        assertEquals(Arrays.asList("commitFinished true", "remoteChangesFetched true", "remoteChangesFetched false",
                "commitFinished true", "commitFoundRemoteChanges"), calls);
        assertEquals("13", phoneB.getString("level"));
        assertEquals("", phoneB.getString("coins"));
    }

    @Test
    public void storeConnectsFetchesAndAnswersUnpaid()
    {
        StoreController store = new StoreController(activity);
        store.addEventListener(this);
        store.connect();
        idle();
        store.queueProductFetch("gems_small");
        store.queueProductFetch("gems_large");
        // not_in_store records no callback at all, neither fetched nor failed.
        store.queueProductFetch("not_in_store");
        store.processQueue();
        idle();
        // The flow counts as in progress until the looper runs; then the unpaid answer records a
        // failure with an empty message.
        store.purchaseProduct(activity, "gems_small");
        assertTrue(store.isPurchaseFlowInProgress());
        idle();
        // Since the account owns nothing, the restore records only its start and a successful
        // finish.
        store.queryPurchases();
        idle();
        assertEquals(Arrays.asList("connected true", "productFetched gems_small $0.99 99 USD",
                "productFetched gems_large $9.99 999 USD", "purchaseFailed gems_small ''",
                "startedRestoring", "finishedRestoring true"), calls);
        assertFalse(store.isPurchaseFlowInProgress());
    }
}
