/*
 * Checks GameServices before sign-in, how it maps achievement progress, and that a failed snapshot
 * load lets the load queue go on.
 */
package com.talvoto.androidservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.games.AchievementsClient;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class GameServicesTest extends ServicesTestCase
{
    @Test
    public void signedOutNothingHappens()
    {
        // This GamesSignIn never signs in, so every call that follows must record nothing, unlock
        // nothing and start no activity.
        GameServices gameServices = new GameServices(activity, new GamesSignIn(activity, this));
        gameServices.setEventListener(this);
        gameServices.reportAchievementProgress("ach", 3, false);
        gameServices.showAchievements();
        gameServices.saveSnapshot("slot", new byte[1], "", 0, 0, success -> record("saved " + success));
        gameServices.loadSnapshot("slot", (data, played) -> record("loaded"));
        gameServices.loadAllSnapshots();
        new CloudSync(gameServices, this).fetchRemoteChanges();
        idle();
        assertEquals(Collections.emptyList(), calls);
        assertTrue(AchievementsClient.UNLOCKED.isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void incrementalProgressSetsStepsAndOtherProgressUnlocksOnlyWhenPositive()
    {
        GameServices gameServices = signedInGameServices();
        // Incremental progress sets the steps, even at 0.
        gameServices.reportAchievementProgress("steps", 0, true);
        // Non-incremental progress unlocks only above 0, so the zero and negative achievements
        // stay locked.
        gameServices.reportAchievementProgress("zero", 0, false);
        gameServices.reportAchievementProgress("negative", -2, false);
        gameServices.reportAchievementProgress("positive", 2, false);
        assertEquals(Collections.singletonMap("steps", 0), AchievementsClient.STEPS);
        assertEquals(Collections.singleton("positive"), AchievementsClient.UNLOCKED);
    }

    @Test
    public void aFailedLoadDoesNotStopTheQueueAndUnknownPlayedTimeReadsAsZero()
    {
        GameServices gameServices = signedInGameServices();
        gameServices.setEventListener(this);
        // Saves with a null description, -1 for both numbers and a null callback.
        gameServices.saveSnapshot("kept", "k".getBytes(), null, -1, -1, null);
        idle();
        // Adds a name with no saved snapshot straight into the package-visible queue, so
        // loadAllSnapshots meets a failing load; kept is still reported.
        gameServices.queuedSnapshotLoads.add("gone");
        gameServices.loadAllSnapshots();
        idle();
        gameServices.loadSnapshot("kept", (data, played) -> record("played " + played));
        idle();
        // The -1 played time reads back as 0, and loadSnapshot calls its callback first and then
        // the listener.
        assertEquals(Arrays.asList("snapshotLoaded kept k", "played 0", "snapshotLoaded kept k"), calls);
    }
}
