/*
 * Turns debug logging on or off with a static flag and forwards the OBB check to OBBHandler. When
 * logging is on, messages go to the Android debug log under one fixed tag.
 */
package com.talvoto.androidservices;

import android.app.Activity;

public class Debug
{
    /**
     * Starts false by Java default, so nothing is logged until SetLoggingEnabled(true) is called.
     */
    public static boolean loggingEnabled;

    public static void SetLoggingEnabled(boolean use)
    {
        loggingEnabled = use;
    }

    public static void Log(String logMsg)
    {
        if (loggingEnabled) {
            android.util.Log.d("DireAndroidServices", logMsg);
        }
    }

    public static void Log(String logMsg, Throwable e)
    {
        if (loggingEnabled) {
            android.util.Log.d("DireAndroidServices", logMsg, e);
        }
    }

    public static void checkOBB(Activity activity)
    {
        OBBHandler.checkOBB(activity);
    }
}
