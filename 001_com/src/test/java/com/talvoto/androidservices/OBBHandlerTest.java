/*
 * Checks the OBB log lines with no storage, with storage but no file, and with a file of the wrong
 * length.
 */
package com.talvoto.androidservices;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

public class OBBHandlerTest extends ServicesTestCase
{
    @Test
    public void logsNoFolderWithoutStorageAndAMismatchForAnotherSize() throws Exception
    {
        OBBHandler.checkOBB(activity);
        assertEquals(Collections.singletonList("OBBHandler.checkOBB no OBB folder, storage not mounted"), logs());
        ShadowEnvironment.addExternalDir("sdcard");
        // Version 0 in the name is what checkOBB builds under this test setup, as the asserted
        // path shows.
        File obb = new File(activity.getObbDir(), "main.0." + activity.getPackageName() + ".obb");
        OBBHandler.checkOBB(activity);
        obb.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(obb)) {
            out.write(new byte[10]);
        }
        OBBHandler.checkOBB(activity);
        // subList(1, 5) skips the first no-folder line; 661742153 is 705409864 minus 43667711, and
        // neither 0 nor 10 matches it.
        assertEquals(Arrays.asList("OBBHandler.checkOBB path: " + obb.getAbsolutePath() + ", exists: false",
                "OBBHandler.checkOBB size: 0, expected size: 661742153, matches: false",
                "OBBHandler.checkOBB path: " + obb.getAbsolutePath() + ", exists: true",
                "OBBHandler.checkOBB size: 10, expected size: 661742153, matches: false"), logs().subList(1, 5));
    }
}
