// Stand-in for the Play Games services library (see README.md): only what the project calls.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public class PlayersClient {
    public Task<Player> getCurrentPlayer() {
        if (!GamesSignInClient.signedIn) {
            return Task.forException(new IllegalStateException("Not signed in"));
        }
        return Task.forResult(new Player("g07001", "Stand-in Player"));
    }
}
