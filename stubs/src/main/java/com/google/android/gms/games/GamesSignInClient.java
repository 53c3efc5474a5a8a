// Stand-in for the Play Games services library (see README.md): only what the project calls.
// The account starts signed out; signIn() signs its one player in for the rest of the process.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public class GamesSignInClient {
    static boolean signedIn;

    public Task<AuthenticationResult> isAuthenticated() {
        return Task.forResult(new AuthenticationResult(signedIn));
    }

    public Task<AuthenticationResult> signIn() {
        signedIn = true;
        return Task.forResult(new AuthenticationResult(true));
    }
}
