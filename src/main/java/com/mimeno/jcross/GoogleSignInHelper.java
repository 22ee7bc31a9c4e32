package com.mimeno.jcross;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.mimeno.util.Util;

import app.gfx.Logger;

// helper for Google Games Sign-In
public class GoogleSignInHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    SignInListener listener = null;
    private boolean connecting = false;
    /**
     * Set true only by trySilentSignIn, and only with the Games API, so without it isSignedIn
     * never returns true.
     */
    private boolean connected = false;
    private boolean useGamesApi;

    // client used to sync and sign in
    GoogleApiClient client = null;

    // True if we are in the process of resolving a ConnectionResult
    boolean resolvingResult = false;

    // not read anywhere
    boolean unusedFlag = false;

    // Did the user cancel the sign-in flow?
    boolean userCancelled = false;

    // used to resolve errors
    Activity activity = null;

    // Should we automatically connect on start?
    boolean shouldConnect = true;

    boolean userInitiated = false; // sign in is initiated by user
    ConnectionResult connectionResult = null;
    boolean showErrorDialogs = true; // Whether or not to show dialogs when errors occur

    boolean debugLogging = false;

    /**
     * Bound to the looper of the thread that creates this helper; the Runnable posted in start()
     * runs there.
     */
    Handler handler = new Handler();

    /**
     * handleActivityResult accepts only RC_RESOLVE, 9101 and 9102 and ignores every other request
     * code.
     */
    private static final int RC_RESOLVE = 9001; // Request code to use when launching the resolution activity
    private static final int RC_ERROR_DIALOG = 9003; // Request code to use when showing an error dialog

    public interface SignInListener {
        void onSignInResult(boolean success);
        void onSignInFailed();
    }

    /**
     * Builds a fresh client on every call. If building throws, client stays null and start() and
     * beginUserSignIn() only report failure.
     */
    public void setup(Activity activity, boolean useGamesApi) {
        this.activity = activity;
        this.useGamesApi = useGamesApi;

        GoogleApiClient.Builder builder;
        try {
            builder = new GoogleApiClient.Builder(activity, this, this);
            log("setup, use games api:" + useGamesApi);

            // Games options and scope are added only here; connectClient then also asks for
            // required sign-in.
            if (useGamesApi) {
                // add Games api
                builder.a(Games.API, Games.GamesOptions.builder().build());
                builder.addScope(Games.SCOPE_GAMES); // add scope for games
            }

            client = builder.c();
        }
        catch (Exception e) {
            // building the client failed: reset client to null
            client = null;
        }
    }

    public void setDebugLogging(boolean debugLogging) {
        this.debugLogging = debugLogging;
    }

    public GoogleApiClient getClient() {
        return client;
    }

    // connection failed, but we attempted to resolve it and it didn't work. this is the time to give up.
    void giveUp(ConnectionResult connectionResult) {
        log("give up");
        // Cleared so the next start() does not reconnect on its own; beginUserSignIn sets it
        // again.
        shouldConnect = false;
        disconnectClient();
        // Shows a dialog only for user-initiated flows with an activity attached and dialogs
        // enabled.
        showResolutionError(connectionResult);
        notifyListener(false);
    }

    public boolean usesGamesApi() {
        return useGamesApi;
    }

    // is the client connected and signed in
    public boolean isSignedIn() {
        // Needs both the client check and this helper's own connected flag.
        return client != null && client.n() && connected;
    }

    void log(String message) {
        if (debugLogging) {
            Logger.log("SyncHelper: " + message);
        }
    }

    // Notifies the listener of sign-in success or failure.
    void notifyListener(boolean success) {
        if (listener != null) {
            log("Notifying LISTENER of sign-in " + (success ? "SUCCESS" : "FAILURE"));
            listener.onSignInResult(success);
        }
    }

    public void clearActivity() {
        activity = null;
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        log("onActivityResult: req=" + requestCode + ", resp=" + resultCode);

        // 9101 and 9102 are handled after this block; only RC_RESOLVE gets the resolution
        // handling.
        if (requestCode != 9101 && requestCode != 9102) {
            if (requestCode != RC_RESOLVE) {
                log("onActivityResult: request code not meant for us. Ignoring.");
                return;
            }

            // This was a normal request for connection resolution:
            resolvingResult = false;

            // if we are not connecting
            if (!connecting) {
                log("onActivityResult: ignoring because we are not connecting.");
                return;
            }

            // was the resolution successful?
            if (resultCode == Activity.RESULT_OK) {
                log("onAR: Resolution was RESULT_OK, so connecting current client again.");
                // A new connect call ends in onConnected or onConnectionFailed, which carry the
                // flow on.
                connectClient();
            }
            else if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) { // 10001
                log("onAR: Resolution was RECONNECT_REQUIRED, so reconnecting.");
                connectClient();
            }
            else if (resultCode == Activity.RESULT_CANCELED) {
                // sign-in was explicitly cancelled by the user:
                // stop trying to connect and notify the listener that we could not connect
                log("onAR: Got a cancellation result, so disconnecting.");
                // Only beginUserSignIn clears userCancelled and sets shouldConnect again, so just
                // a new user request restarts sign-in.
                userCancelled = true;
                shouldConnect = false;
                userInitiated = false;
                connecting = false;
                if (client != null && client.n()) {
                    client.f();
                }
                connected = false;
                notifyListener(false);
            }
            else {
                // whatever is the problem we don't know how to handle it, so giving up on it.
                log("onAR: responseCode=" + resultCode + ", so giving up.");
                // Uses the result stored by the last onConnectionFailed.
                giveUp(connectionResult);
            }
            return;
        }

        // request codes 9101/9102: only RECONNECT_REQUIRED is handled, by disconnecting
        if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) { // 10001
            shouldConnect = false;
            userInitiated = false;
            connecting = false;
            if (client != null && client.n()) {
                client.f();
            }
            connected = false;
            // This path reports through onSignInFailed, not onSignInResult(false).
            if (listener != null) {
                listener.onSignInFailed();
            }
        }
    }

    public void start(Activity activity) {
        log("sync.onStart");
        this.activity = activity;

        // Without a client there is nothing to connect, so the listener hears of failure at once.
        if (client == null) {
            notifyListener(false);
            return;
        }

        if (shouldConnect) {
            connectClient();
        }
        else {
            // Posted so the listener hears of failure after start() returns; skipped if a
            // connection began in the meantime.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!connecting) {
                        notifyListener(false);
                    }
                }
            });
        }
    }

    /**
     * Clears activity so no resolution or error dialog starts after stop; shouldConnect is kept,
     * so the next start() reconnects if it was true.
     */
    public void stop() {
        log("sync.onStop");

        if (client != null && client.n()) {
            log("Disconnecting client due to onStop");
            client.f();
        }
        connecting = false;
        connected = false;
        resolvingResult = false;
        activity = null;
    }

    public void ensureSetup(Activity act, boolean useGamesApi) {
        if (client == null || !client.n()) {
            setup(act, useGamesApi);
        }
    }
    //
    // connection callbacks
    //

    @Override
    public void onConnected(Bundle bundle) {
        log("onConnected: connected!");

        connecting = false;
        resolvingResult = false;
        // A connection alone does not mark the user signed in; trySilentSignIn decides that.
        trySilentSignIn();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        log("onConnectionSuspended, cause=" + cause);
        // Cleared first so isSignedIn reports false until sign-in completes again after the
        // reconnect.
        connected = false;
        if (client != null) {
            connectClient();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        log("onConnectionFailed");
        // Kept for resolveConnectionResult and giveUp, which read this field rather than a
        // parameter.
        connectionResult = result;

        log("Connection failure:");
        log("   - code: " + connectionResult.e0());
        log("   - resolvable: " + connectionResult.h0());
        log("   - details: " + connectionResult.toString());

        // Only user-initiated flows try a resolution with UI; any other failure stops
        // auto-connecting and reports failure.
        if (userInitiated) {
            log("onConnectionFailed: WILL resolve because user initiated sign-in.");
            log("onConnectionFailed: resolving problem...");
            resolveConnectionResult();
            return;
        }
        else if (userCancelled) {
            log("onConnectionFailed WILL NOT resolve (user already cancelled once).");
        }
        else {
            log("onConnectionFailed: Will NOT resolve; not user-initiated and max attempts ");
        }

        log("onConnectionFailed: since we won't resolve, failing now.");
        connecting = false;
        shouldConnect = false;
        notifyListener(false);
    }

    private void connectClient() {
        if (client == null) {
            return;
        }

        if (client.n()) {
            log("Already connected.");
            return;
        }

        log("Starting connection.");
        connecting = true;
        // With the Games API sign-in is required; otherwise it is optional.
        client.connect(useGamesApi ? GoogleApiClient.SIGN_IN_MODE_REQUIRED : GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
    }

    private void disconnectClient() {
        log("disconnect");
        if (client != null && client.n()) {
            client.f();
        }
        connecting = false;
        connected = false;
        resolvingResult = false;
    }

    // shows an error to the user. uses GoogleApiAvailability to get better error messages
    private void showResolutionError(ConnectionResult errorResult) {
        // Silent without an activity, with dialogs turned off, or for flows the user did not
        // start.
        if (activity == null || !showErrorDialogs) {
            return;
        }
        // if it was not user initiated it's better not to alert the user
        if (!userInitiated) {
            return;
        }

        final int errorCode = errorResult.e0();

        // errors for which Google Play services can show its own dialog
        if (errorCode == ConnectionResult.SERVICE_MISSING || errorCode == ConnectionResult.SERVICE_UPDATING
            || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED || errorCode == ConnectionResult.SERVICE_DISABLED
            || errorCode == ConnectionResult.SERVICE_INVALID) {
            Dialog d = GoogleApiAvailability.q().n(activity, errorCode, RC_ERROR_DIALOG);

            // show a dialog to give the user a chance to resolve their problem
            if (d != null) {
                d.show();
                return;
            }
        }

        // notify about the error code
        String message = "Unable to sign in.\nError: " + errorCode;
        // Appended only when Play services gives a non-empty description.
        String errStr = GoogleApiAvailability.q().g(errorCode);

        if (!Util.isEmptyString(errStr)) {
            message += "\n" + errStr;
        }

        DialogUtil.createWithText(activity, message);
    }

    // with the Games API the connection completes the sign in; without it nothing is done
    private void trySilentSignIn() {
        if (client == null) {
            return;
        }

        // check if the client is already signed in
        if (connected) {
            return;
        }

        // The only place connected becomes true, so without the Games API this method changes
        // nothing.
        if (useGamesApi) {
            // Cleared on success so a later onConnectionFailed fails quietly instead of showing
            // resolution UI.
            userInitiated = false;

            connected = true;
            shouldConnect = true;
            notifyListener(true);
        }
    }

    // attempts to resolve a connection Result. This will usually make it show some UI and ask the user to take action
    void resolveConnectionResult() {
        // we're already expecting the result of a previous resolution.
        if (resolvingResult) {
            log("We're already expecting the result of a previous resolution.");
            return;
        }
        log("resolveConnectionResult: trying to resolve result: " + connectionResult);

        // A resolution is started only with an activity to launch it from; otherwise the flow
        // gives up.
        if (connectionResult.h0() && activity != null) {
            // result has a resolution. Start it.
            log("Result has resolution. Starting it.");
            try {
                // Set before launching so another failure while the resolution UI is up does not
                // start a second one; handleActivityResult clears it for RC_RESOLVE.
                resolvingResult = true;
                connectionResult.startResolutionForResult(activity, RC_RESOLVE);
            }
            catch (IntentSender.SendIntentException e) {
                // The resolution intent has been canceled or is no longer valid.
                log("SendIntentException, so connecting again.");
                resolvingResult = false;
                connectClient();
            }
        }
        else {
            // cannot resolve connection result.
            log("resolveConnectionResult: result has no resolution. Giving up.");
            giveUp(connectionResult);
        }
    }

    public void setShouldConnect(boolean shouldConnect) {
        this.shouldConnect = shouldConnect;
    }

    public void setListener(SignInListener listener) {
        this.listener = listener;
    }

    public void setShowErrorDialogs(boolean showErrorDialogs) {
        this.showErrorDialogs = showErrorDialogs;
    }

    // signs out of Games (when used) and disconnects the client afterwards
    public void signOut() {
        if (client != null && client.n() && connected) {
            log("Signing out from the Google API Client.");
            if (useGamesApi) {
                // The client's f() runs in the callback once the sign-out result arrives, not
                // during this call.
                Games.signOut(client).setResultCallback(new ResultCallback() {
                    @Override
                    public void onResult(Result result) {
                        handleStatus((Status)result);
                    }
                    public void handleStatus(Status result) {
                        log("Disconnecting client.");
                        client.f();
                    }
                });
            }
            // sign out
            shouldConnect = false;
            // Flags clear at once, so isSignedIn is false before the callback runs.
            connecting = false;
            connected = false;
        }
    }

    // begin or try to continue a "sign in" flow initiated by the user.
    public void beginUserSignIn() {
        if (client == null) {
            notifyListener(false);
            return;
        }

        log("beginUserInitiatedSignIn");
        // A new user request overrides an earlier cancel and re-enables automatic connecting.
        userCancelled = false;
        shouldConnect = true;

        if (client.n()) {
            // already connected, so we call listener directly
            log("beginUserInitiatedSignIn() called when already connected. Calling listener directly to notify of success.");

            // if the player is already signed in
            if (connected) {
                notifyListener(true);
            }
            else {
                // not signed in, but we have a connection to the API: try signing in.
                userInitiated = true;
                // userInitiated is set before the call; trySilentSignIn clears it again on
                // success.
                trySilentSignIn();
            }
            return;
        }
        else if (connecting) {
            // already connecting: the sign-in flow continues when the connection completes
            return;
        }
        else {
            // we are not signed in, nor are we in the process of signing in, so begin the sign-in flow
            log("Starting USER-INITIATED sign-in flow.");

            userInitiated = true; // this is a user-initiated sign in
            log("beginUserInitiatedSignIn: starting new sign-in flow.");
            // connecting becomes true here, so a second call before the callbacks arrive takes the
            // connecting branch and returns.
            connectClient();
        }
    }
}
