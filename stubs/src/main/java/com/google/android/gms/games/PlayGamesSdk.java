// Stand-in for the Play Games services library (see README.md): only what the project calls.
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    public static void initialize(Context context) {
    }
}
