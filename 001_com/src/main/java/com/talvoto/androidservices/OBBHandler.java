/*
 * Looks in the app's OBB folder for the main expansion file named for the installed version code
 * and package. It logs the file's path, whether it is a file, its length, and whether that length
 * equals the total package size minus the APK size.
 */
package com.talvoto.androidservices;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.dalmeria.apksize.PackageSizes;

import java.io.File;

/**
 * Checks the installed version's main expansion file and logs what it finds. It shows nothing and
 * downloads nothing.
 */
public class OBBHandler
{
    public static void checkOBB(Activity activity)
    {
        File obbDir = activity.getObbDir();
        if (obbDir == null) {
            Debug.Log("OBBHandler.checkOBB no OBB folder, storage not mounted");
            return;
        }

        // Stays 0 if the package lookup fails, so the file name then reads main.0.<package>.obb.
        int versionCode = 0;
        try {
            versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Debug.Log("OBBHandler.checkOBB package not found", e);
        }

        File obbFile = new File(obbDir, "main." + versionCode + "." + activity.getPackageName() + ".obb");
        // Both sizes must be decimal text, or Long.parseLong throws NumberFormatException before
        // the path and size lines are logged.
        long expectedSize = Long.parseLong(PackageSizes.getITotalSize()) - Long.parseLong(PackageSizes.getIApkSize());
        boolean exists = obbFile.isFile();
        long size = exists ? obbFile.length() : 0;

        Debug.Log("OBBHandler.checkOBB path: " + obbFile.getAbsolutePath() + ", exists: " + exists);
        Debug.Log("OBBHandler.checkOBB size: " + size + ", expected size: " + expectedSize + ", matches: " + (size == expectedSize));
    }
}
