/*
 * Checks that CloudSync writes a snapshot only after a value changes and carries the played time
 * of skipped commits into the next save. It also checks that, on finding a newer remote save,
 * CloudSync takes that save's values and played time.
 */
package com.talvoto.androidservices;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class CloudSyncTest extends ServicesTestCase
{
    /**
     * Loads the account's snapshot named cpnp-snapshot- plus the player id and returns its level
     * and played time, or "nothing saved" when the data is null; the one-element array lets the
     * lambda set the result.
     */
    String savedGame(GameServices gameServices)
    {
        String[] loaded = {"nothing saved"};
        gameServices.loadSnapshot("cpnp-snapshot-" + gameServices.getPlayerId(),
                (data, played) -> loaded[0] = data == null ? "nothing saved" : new DataSnapshot(data).data.optString("level") + " " + played);
        idle();
        return loaded[0];
    }

    @Test
    public void cleanDataIsNotSavedAndSkippedTimeCountsInTheNextCommit()
    {
        GameServices gameServices = signedInGameServices();
        CloudSync sync = new CloudSync(gameServices, this);
        sync.commitLocalChanges(5000);
        idle();
        assertEquals("nothing saved", savedGame(gameServices));
        sync.setString("level", "2");
        sync.commitLocalChanges(3000);
        idle();
        // 5000 from the skipped commit plus 3000 gives 8000.
        assertEquals("2 8000", savedGame(gameServices));
        sync.commitLocalChanges(1000);
        idle();
        sync.setString("level", "3");
        sync.commitLocalChanges(500);
        idle();
        // 8000 plus the skipped 1000 plus 500 gives 9500; the skipped commits record no callback.
        assertEquals("3 9500", savedGame(gameServices));
        assertEquals(Arrays.asList("commitFinished true", "commitFinished true"), calls);
    }

    @Test
    public void aNewerRemoteTagReplacesUnsavedEditsAndItsPlayedTimeIsTheNewBase()
    {
        CloudSync phoneA = new CloudSync(signedInGameServices(), this);
        GameServices gameServicesB = signedInGameServices();
        CloudSync phoneB = new CloudSync(gameServicesB, this);
        phoneA.setString("level", "7");
        phoneA.commitLocalChanges(60000);
        idle();
        phoneB.setString("level", "1");
        phoneB.commitLocalChanges(2000);
        idle();
        // phoneB's commit met phoneA's newer save, so its own edit to 1 was replaced by 7.
        assertEquals("7", phoneB.getString("level"));
        phoneB.commitLocalChanges(1000);
        idle();
        phoneB.setString("level", "8");
        phoneB.commitLocalChanges(0);
        idle();
        // 60000 from phoneA plus 2000, 1000 and 0 gives 63000.
        assertEquals("8 63000", savedGame(gameServicesB));
        assertEquals(Arrays.asList("commitFinished true", "commitFoundRemoteChanges", "commitFinished true"), calls);
    }
}
