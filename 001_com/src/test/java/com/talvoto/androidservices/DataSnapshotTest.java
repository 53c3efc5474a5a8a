/*
 * Checks how DataSnapshot reads bytes into JSON and keeps its tag and version code inside that
 * JSON.
 */
package com.talvoto.androidservices;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import org.junit.Test;

public class DataSnapshotTest extends ServicesTestCase
{
    static DataSnapshot read(String text)
    {
        // Passes null through, and encodes text in DataSnapshot.CHAR_SET, the charset the class
        // reads.
        return new DataSnapshot(text == null ? null : text.getBytes(DataSnapshot.CHAR_SET));
    }

    @Test
    public void readsPlainAndBase64JsonAndGivesAnEmptyObjectOtherwise()
    {
        String json = "{\"coins\":\"5\",\"cpnp-snapshot-tag-key\":42,\"cpnp-snapshot-version-code-key\":2}";
        assertEquals("5", read(json).data.optString("coins"));
        DataSnapshot encoded = read(Base64.encodeToString(json.getBytes(DataSnapshot.CHAR_SET), Base64.DEFAULT));
        assertEquals(42, encoded.getTag());
        assertEquals(2, encoded.getVersionCode());
        // Null, empty text, the word null, non-JSON text and bad Base64 each give an empty object.
        for (String empty : new String[] {null, "", "null", "not json at all", "bad base64"}) {
            assertEquals(0, read(empty).data.length());
        }
    }

    @Test
    public void tagAndVersionCodeDefaultUntilSet()
    {
        DataSnapshot snapshot = read("{}");
        assertEquals(0, snapshot.getTag());
        assertEquals(1, snapshot.getVersionCode());
        // This tag needs more than an int's range, and it must come back whole after a write to
        // text and a reread.
        snapshot.setTag(1234567890123L);
        snapshot.setVersionCode(2);
        DataSnapshot reread = read(snapshot.data.toString());
        assertEquals(1234567890123L, reread.getTag());
        assertEquals(2, reread.getVersionCode());
    }
}
