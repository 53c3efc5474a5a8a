/*
 * Tracks Play Games sign-in for one activity and hands out game clients only while signed in.
 * Sign-in first tries a silent check and can fall back to the interactive flow. On success it sets
 * the authenticated flag, calls onSignInSucceeded, and starts an asynchronous current-player fetch
 * that stores the player id and calls onGameServicesSignInCompleted. Any failure along the way
 * clears the flag and the id and calls onSignInFailed. PlayGamesSdk is initialized once, lazily,
 * before the first sign-in attempt.
 */
package com.talvoto.androidservices;

import android.app.Activity;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class GamesSignIn
{
    /**
     * onSignInFailed can arrive after onSignInSucceeded, when the current-player fetch that
     * follows sign-in fails.
     */
    public interface IGamesSignInListener
    {
        void onSignInSucceeded();
        void onSignInFailed();
        void onGameServicesSignInCompleted();
    }

    Activity activity;
    IGamesSignInListener listener;

    /**
     * Becomes true in finishSigningIn before the player fetch finishes, and goes back to false in
     * handleSignInFailure.
     */
    public boolean isSignedIn() { return isAuthenticated; }

    /**
     * Null whenever not authenticated, so callers must check for null.
     */
    public SnapshotsClient getSnapshotsClient() {
        if (isAuthenticated) {
            return PlayGames.getSnapshotsClient(activity);
        }
        return null;
    }

    public AchievementsClient getAchievementsClient() {
        if (!isAuthenticated) {
            return null;
        }
        return PlayGames.getAchievementsClient(activity);
    }

    /**
     * Empty until the current-player fetch succeeds, and reset to empty on any sign-in failure.
     */
    String signedInPlayerId = "";
    public String getPlayerId() {
        return signedInPlayerId;
    }

    public GamesSignIn(Activity activity, IGamesSignInListener listener)
    {
        this.activity = activity;
        this.listener = listener;
    }

    boolean isInitialized;
    /**
     * The flag is set before initialize is called, so repeat calls return early.
     */
    void initializeIfNecessary() {
        if (isInitialized) {
            return;
        }
        isInitialized = true;
        Debug.Log("GamesSignIn.initializeIfNecessary, PlayGamesSdk.initialize");
        PlayGamesSdk.initialize(activity);
    }

    /**
     * With fallbackToInteractive false, a missing session goes straight to handleSignInFailure and
     * no UI is shown.
     */
    public void signInSilently(final boolean fallbackToInteractive)
    {
        Debug.Log("GamesSignIn.signInSilently, fallbackToInteractive: " + fallbackToInteractive);
        initializeIfNecessary();
        GamesSignInClient signInClient = PlayGames.getGamesSignInClient(activity);
        // Checks the existing authentication without showing UI. A failed task counts as not
        // authenticated, and then the interactive sign-in starts if the caller asked for it.
        signInClient.isAuthenticated().addOnCompleteListener(task -> {
            boolean isAuthenticated = (task.isSuccessful() && task.getResult().isAuthenticated());
            Debug.Log("GamesSignIn.signInSilently, isAuthenticated: " + isAuthenticated);
            if (isAuthenticated) {
                finishSigningIn();
            } else if (fallbackToInteractive) {
                beginInteractiveSignIn();
            } else {
                handleSignInFailure();
            }
        });
    }

    boolean isAuthenticated;
    /**
     * The flag must be set first, because checkGameServicesAfterSigningIn returns false while not
     * authenticated. onSignInSucceeded is called as soon as the player fetch has started, not when
     * it completes.
     */
    void finishSigningIn()
    {
        Debug.Log("GamesSignIn.finishSigningIn");
        isAuthenticated = true;
        if (checkGameServicesAfterSigningIn()) {
            if (listener != null) {
                listener.onSignInSucceeded();
            }
        } else {
            handleSignInFailure();
        }
    }

    /**
     * Clears the authenticated flag and the player id before notifying, so listeners see the
     * signed-out state.
     */
    void handleSignInFailure()
    {
        Debug.Log("GamesSignIn.handleSignInFailure");
        isAuthenticated = false;
        signedInPlayerId = "";
        if (listener != null) {
            listener.onSignInFailed();
        }
    }

    // Fetches the current player to confirm the account can use game services
    // and to store the signed in player id.
    boolean checkGameServicesAfterSigningIn() {
        // Returns false when not authenticated or when there is no players client. Otherwise it
        // returns true at once; true means the fetch started, and a later fetch failure is sent
        // through handleSignInFailure.
        if (!isAuthenticated) {
            return false;
        }
        Debug.Log("GamesSignIn.checkGameServicesAfterSigningIn");
        PlayersClient playersClient
            = PlayGames.getPlayersClient(activity);
        if (playersClient == null) {
            Debug.Log("GamesSignIn.checkGameServicesAfterSigningIn playersClient is null");
            return false;
        }
        Task<Player> task = playersClient.getCurrentPlayer();
        task.addOnCompleteListener(activity, new OnCompleteListener<Player>() {
            @Override
            public void onComplete(Task<Player> task) {
                if (task.isSuccessful()) {
                    Player player = task.getResult();
                    Debug.Log("GamesSignIn.checkGameServicesAfterSigningIn getCurrentPlayerSucceeded: " + player.getPlayerId() + ", name: " + player.getDisplayName());
                    signedInPlayerId = player.getPlayerId();
                    if (listener != null) {
                        listener.onGameServicesSignInCompleted();
                    }
                } else {
                    Debug.Log("GamesSignIn.checkGameServicesAfterSigningIn failed, signing out", task.getException());
                    handleSignInFailure();
                }
            }
        });
        return true;
    }

    /**
     * Shows the sign-in UI; a failed or cancelled result goes to handleSignInFailure, with no
     * further fallback.
     */
    public void beginInteractiveSignIn() {
        Debug.Log("GamesSignIn.beginInteractiveSignIn");
        initializeIfNecessary();
        GamesSignInClient signInClient
            = PlayGames.getGamesSignInClient(activity);
        signInClient.signIn().addOnCompleteListener(task -> {
            boolean isAuthenticated = (task.isSuccessful() && task.getResult().isAuthenticated());
            Debug.Log("GamesSignIn.beginInteractiveSignIn, isAuthenticated: " + isAuthenticated);
            if (isAuthenticated) {
                finishSigningIn();
            } else {
                handleSignInFailure();
            }
        });
    }
}
