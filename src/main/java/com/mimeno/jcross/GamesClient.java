package com.mimeno.jcross;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import app.gfx.Logger;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Thin wrapper over GoogleSignInHelper. isSupported() always returns true, so the helper is always
 * created. Every method still checks for a null helper and then does nothing, or reports false or
 * null.
 */
public class GamesClient {
    private BaseAdActivity activity;
    private GoogleSignInHelper helper;
    /**
     * Volatile because sign-in callbacks can run off the UI thread.
     */
    private volatile boolean signingIn, pendingSignIn, disconnecting;
    private ConnectionListener connectionListener;
    private Dialog signInDialog;

    public GamesClient(BaseAdActivity activity) {
        this.activity = activity;
        if (!isSupported())
            return;

        helper = new GoogleSignInHelper();
        helper.setDebugLogging(false);
        helper.setListener(new GoogleSignInHelper.SignInListener() {
            @Override
            public void onSignInFailed() {
            }

            @Override
            public void onSignInResult(final boolean success) {
                Logger.log(success ? "game_client: sign-in successful!" : "game_client: sign-in failed (or not required)");
                if (connectionListener != null) {
                    // The result is posted to the UI thread. The listener is checked again there
                    // because it may have been cleared in between.
                    GamesClient.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (connectionListener != null) {
                                if (success)
                                    connectionListener.onSignedIn();
                                connectionListener.onSignInResult(success);
                            }
                        }
                    });
                }
            }
        });
        helper.setup(activity, true);
    }

    private GoogleApiClient getApiClient() {
        return helper == null ? null : helper.getClient();
    }

    private void dismissDialog() {
        if (signInDialog != null) {
            signInDialog.dismiss();
            signInDialog = null;
        }
    }

    public static boolean isSupported() {
        return true;
    }

    /**
     * Without a helper, failure is reported at once, and the toast appears only when a listener is
     * set.
     */
    public void signIn() {
        if (helper == null) {
            if (connectionListener != null) {
                connectionListener.onSignInResult(false);
                UApp.showToast(activity, "Google Play Services are not available", false);
            }
            return;
        }
        if (true != helper.usesGamesApi())
            helper.ensureSetup(activity, true);
        helper.beginUserSignIn();
    }

    public Intent getAchievementsIntent() {
        if (!isSignedIn())
            return null;
        GoogleApiClient client = getApiClient();
        return client == null ? null : Games.Achievements.getAchievementsIntent(client);
    }

    public Intent getLeaderboardsIntent() {
        if (!isSignedIn())
            return null;
        GoogleApiClient client = getApiClient();
        return client == null ? null : Games.Leaderboards.getAllLeaderboardsIntent(client);
    }

    /**
     * "Signed in" here means only that the helper reports use of the Games API.
     */
    public boolean isSignedIn() {
        return helper != null && helper.usesGamesApi();
    }

    public boolean isConnecting() {
        return helper == null ? false : helper.isSignedIn();
    }

    public void disconnect() {
        dismissDialog();

        disconnecting = true;
        if (helper != null)
            helper.clearActivity();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (helper == null)
            return;
        Logger.log("GooglePlayGames.onActivityResult");
        helper.handleActivityResult(requestCode, resultCode, data);
    }

    public void onStart() {
        if (helper == null)
            return;
        // A stop deferred during sign-in is matched by skipping the next start, so helper start
        // and stop calls stay paired.
        if (signingIn && pendingSignIn)
            pendingSignIn = false;
        else
            helper.start(activity);
    }

    public void onStop() {
        if (helper == null)
            return;
        if (signingIn)
            pendingSignIn = true;
        else
            helper.stop();
    }

    public void setAutoSignIn(boolean allow) {
        if (helper == null)
            return;
        helper.setShouldConnect(allow);
    }

    /**
     * Silently ignored when not signed in. restId names a string resource that holds the
     * leaderboard id.
     */
    public void submitScore(Context context, int restId, int score) {
        if (!isSignedIn())
            return;
        GoogleApiClient client = getApiClient();
        if (client == null)
            return;
        String id = context.getString(restId);
        Games.Leaderboards.submitScore(client, id, score);
    }

    public void setConnectionListener(ConnectionListener l) {
        connectionListener = l;
    }

    public void setShowSignInBar(boolean show) {
        if (helper == null)
            return;
        helper.setShowErrorDialogs(show);
    }

    public void signOut() {
        if (helper == null)
            return;
        helper.signOut();
    }

    /**
     * True means the unlock was sent, not that it was confirmed.
     */
    public boolean unlockAchievement(Context context, int resId) {
        if (!isSignedIn())
            return false;
        GoogleApiClient client = getApiClient();
        if (client == null)
            return false;
        String id = context.getString(resId);
        Games.Achievements.unlock(client, id);
        return true;
    }

    /**
     * onSignedIn is optional to override; onSignInResult is required.
     */
    static abstract class ConnectionListener {
        public void onSignedIn(){}

        public abstract void onSignInResult(boolean successful);
    }
}
