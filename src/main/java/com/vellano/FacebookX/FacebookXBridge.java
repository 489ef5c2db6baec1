/*
 * Connects native game code to the Facebook SDK for login, token queries and game requests. Native
 * callers pass an opaque callback handle. Once the SDK reports the outcome, that handle is passed
 * back unchanged to a native method on the GL thread, together with an error code.
 * initFacebookXBridge must run first, since it initializes the SDK and creates the shared callback
 * manager. The activity must also forward its results through onActivityResult so the SDK
 * callbacks can fire.
 */
package com.vellano.FacebookX;

import android.app.Application;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.obsavik.ErrorCodes;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxActivity;

public class FacebookXBridge {
    private static final String TAG = "FacebookX";
    static WeakReference<Cocos2dxActivity> s_activity = null;
    private static WeakReference<Application> s_application = null;

    static CallbackManager callbackManager = null;

    public static void initFacebookXBridge(Cocos2dxActivity context)
    {
        // Only the first call takes effect; later activities are ignored until
        // destroyFacebookXBridge clears the reference.
        if( s_activity == null ) {
            s_activity = new WeakReference<Cocos2dxActivity>(context);
            FacebookSdk.sdkInitialize(context);
            callbackManager = CallbackManager.Factory.create();
        }
    }
    public static void initFacebookXBridgeApplication(Application app)
    {
        if( s_application == null ) {
            s_application = new WeakReference<Application>(app);
        }
    }
    /**
     * Clears the references but keeps the callback manager; a later init initializes the SDK again
     * and replaces the manager.
     */
    public static void destroyFacebookXBridge()
    {
        s_activity = null;
        s_application = null;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Requires initFacebookXBridge to have run, as callbackManager is null until then. Without
        // this forwarding, the login and game request callbacks below never fire.
        callbackManager.onActivityResult(requestCode, resultCode, intent);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Login                                                                                     //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public static void performLoginCallback(final long lCallback, final int nErrorCode)
    {
        // Native code is called back on the cocos2d-x GL thread rather than on the thread the SDK
        // callback ran on.
        s_activity.get().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                LoginCallback(lCallback, nErrorCode);
            }
        });
    }

    public static void login(final long lCallback)
    {
        // A callback is registered on each login call before the login starts, so the outcome
        // reaches this call's handle. A success with no current access token is reported as
        // cancelled.
        LoginManager.getInstance().registerCallback(callbackManager,
            new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    if(isLoggedIn()) {
                        performLoginCallback(lCallback, ErrorCodes.OK);
                    }
                    else
                    {
                        performLoginCallback(lCallback, ErrorCodes.SNS_LOGIN_CANCELLED);
                    }
                }

                @Override
                public void onCancel() {
                    performLoginCallback(lCallback, ErrorCodes.SNS_LOGIN_CANCELLED);
                }

                @Override
                public void onError(FacebookException exception) {
                    performLoginCallback(lCallback, ErrorCodes.FACEBOOK_LOGIN_FAILED);
                }
            }
        );

        // Asks only for the user_friends read permission; the result comes back through
        // onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(s_activity.get(), Arrays.asList("user_friends"));
    }
    public static void logout()
    {
        LoginManager.getInstance().logOut();
    }
    private static native void LoginCallback(long lCallback, int nErrorCode);
    public static boolean isLoggedIn()
    {
        return AccessToken.getCurrentAccessToken() != null;
    }
    /**
     * Precondition: isLoggedIn() must be true, because the current token is dereferenced directly;
     * the same holds for getFBId.
     */
    public static String getAccessToken()
    {
        return AccessToken.getCurrentAccessToken().getToken();
    }
    public static String getFBId()
    {
        return AccessToken.getCurrentAccessToken().getUserId();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Facebook Game Requests                                                                    //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public static void performSendRequestCallback(final long lCallback, final int nErrorCode)
    {
        s_activity.get().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                SendRequestCallback(lCallback, nErrorCode);
            }
        });
    }
    public static native void SendRequestCallback(long lCallback, int nErrorCode);

    public static void sendRequest(final long lCallback, final int nType, final String strId, final String strMessage)
    {
        // The dialog is built and shown on the UI thread. As with login, its result comes back
        // through onActivityResult and then reaches native code on the GL thread.
        s_activity.get().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                GameRequestDialog requestDialog = new GameRequestDialog(s_activity.get());
                requestDialog.registerCallback(callbackManager,
                    new FacebookCallback<GameRequestDialog.Result>() {
                        @Override
                        public void onSuccess(final GameRequestDialog.Result result) {
                            performSendRequestCallback(lCallback, ErrorCodes.OK);
                        }

                        @Override
                        public void onCancel() {
                            // Cancel reuses the login-cancelled code, and any error maps to
                            // FACEBOOK_API_CALL_FAILED.
                            performSendRequestCallback(lCallback, ErrorCodes.SNS_LOGIN_CANCELLED);
                        }

                        @Override
                        public void onError(final FacebookException 	error) {
                            performSendRequestCallback(lCallback, ErrorCodes.FACEBOOK_API_CALL_FAILED);
                        }
                    });


                // Addresses the request to the single recipient id strId with the given message.
                GameRequestContent content = new GameRequestContent.Builder()
                        .setMessage(strMessage)
                        .setTo(strId)
                        .setActionType(GameRequestContent.ActionType.SEND)
                        .setObjectId("0")
                        .build();

                requestDialog.show(content);

            }

        });
    }

}
