// Stand-in for the Play Games services library (see README.md): only what the project calls.
// The phone's one account lives in memory for the process, so every client sees the same sign-in,
// saved games and achievements.
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {
    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient();
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity) {
        return new SnapshotsClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient();
    }

    /** Test hook: the account is signed out and has no saved games or achievement progress. */
    public static void resetForTesting() {
        GamesSignInClient.signedIn = false;
        SnapshotsClient.SAVED_GAMES.clear();
        SnapshotsClient.OPEN.clear();
        AchievementsClient.UNLOCKED.clear();
        AchievementsClient.STEPS.clear();
    }
}
