/*
 * Stand-in for BaseGameUtils' GameHelper, which signs the player in to Google Play Games (a sign-in
 * service not reachable here). The sign-in screen is started for a result; the result that comes
 * back through onActivityResult signs the player in (RESULT_OK) or fails (anything else).
 */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {
    public interface GameHelperListener {
        void onSignInSucceeded();

        void onSignInFailed();
    }

    private static final int RC_SIGN_IN = 5001;

    private Activity mActivity;
    private GameHelperListener mListener = null;
    private GoogleApiClient mClient = null;
    private boolean mSignedIn = false;

    /** clientsToUse picks the Google APIs to connect; here there is only the one client. */
    public GameHelper(Activity activity, int clientsToUse) {
        mActivity = activity;
    }

    public void setup(GameHelperListener listener) {
        mListener = listener;
        mClient = new GoogleApiClient();
    }

    public GoogleApiClient getApiClient() {
        return mClient;
    }

    public void onStart(Activity activity) {
        mActivity = activity;
        mClient.connect();
    }

    public void onStop() {
        mClient.disconnect();
    }

    /** Signed in while the player's session is open and the client connected. */
    public boolean isSignedIn() {
        return mSignedIn && mClient.isConnected();
    }

    public void beginUserInitiatedSignIn() {
        mActivity.startActivityForResult(new Intent("com.google.android.gms.games.SIGN_IN"), RC_SIGN_IN);
    }

    /** Takes the sign-in screen's result; results of other screens are not its own. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_SIGN_IN) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            mSignedIn = true;
            mClient.connect();
            System.out.println("[games] signed in");
            mListener.onSignInSucceeded();
        } else {
            System.out.println("[games] sign-in failed (result " + resultCode + ")");
            mListener.onSignInFailed();
        }
    }

    public void signOut() {
        mSignedIn = false;
        mClient.disconnect();
        System.out.println("[games] signed out");
    }

    /** Drops the connection and makes it again: a signed-in session comes back signed in. */
    public void reconnectClient() {
        mClient.disconnect();
        mClient.connect();
    }
}
