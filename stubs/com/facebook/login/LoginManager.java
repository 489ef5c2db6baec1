/*
 * Stand-in for the Facebook SDK's LoginManager (Facebook's sign-in service is not reachable here).
 * Login starts the login screen for result; its answer, forwarded to the CallbackManager, sets the
 * current access token and reaches the registered callback. Logout clears the token.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookScreens;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    private static final LoginManager s_instance = new LoginManager();

    public static LoginManager getInstance() {
        return s_instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(FacebookScreens.LOGIN_REQUEST_CODE, callback, new CallbackManager.SuccessReader<LoginResult>() {
            @Override
            public LoginResult read(Intent data) {
                String token = data == null ? null : data.getStringExtra(FacebookScreens.EXTRA_TOKEN);
                String userId = data == null ? null : data.getStringExtra(FacebookScreens.EXTRA_USER_ID);
                AccessToken accessToken = null;
                if (token != null && userId != null) {
                    accessToken = new AccessToken(token, userId);
                    AccessToken.setCurrentAccessToken(accessToken);
                }
                return new LoginResult(accessToken);
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(FacebookScreens.LOGIN);
        intent.putStringArrayListExtra(FacebookScreens.EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, FacebookScreens.LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
