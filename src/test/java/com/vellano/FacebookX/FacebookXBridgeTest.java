/*
 * Drives FacebookXBridge under Robolectric. Each test calls the bridge, takes the screen it
 * started for result, answers it with a result code and extras, and checks the callbacks recorded
 * in NativeGame.calls. Login answers 200 with a token, 404 when cancelled or without a token, and
 * 401 on an error even when a token is present. Game requests answer 200, 404 when cancelled and
 * 400 on an error. Each answer reaches the callback of the screen it belongs to.
 */
package com.vellano.FacebookX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookScreens;
import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.cocos2dx.cpp.AppTestBase;
import org.cocos2dx.cpp.game.NativeGame;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class FacebookXBridgeTest extends AppTestBase {
    @Before
    public void noCurrentToken() {
        // Logging out first keeps a token left by an earlier test from making isLoggedIn true.
        LoginManager.getInstance().logOut();
    }

    /** Takes the screen the bridge started and answers it as that screen would. */
    private IntentForResult answer(int resultCode, Intent data) {
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // Hands the answer back as the started screen's result; idle then lets queued work finish
        // before the caller asserts.
        shadowOf(activity).receiveResult(screen.intent, resultCode, data);
        idle();
        return screen;
    }

    /**
     * Pairs up the arguments as key then value; an odd count throws ArrayIndexOutOfBoundsException
     * on the last key.
     */
    private static Intent extras(String... keyValues) {
        Intent data = new Intent();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.putExtra(keyValues[i], keyValues[i + 1]);
        }
        return data;
    }

    @Test
    public void loginWithATokenReports200AndKeepsTheToken() {
        // The argument 7 comes back as the first number in the callback.
        FacebookXBridge.login(7);
        IntentForResult screen = answer(Activity.RESULT_OK,
                extras(FacebookScreens.EXTRA_TOKEN, "tok-1", FacebookScreens.EXTRA_USER_ID, "1001"));

        assertEquals(FacebookScreens.LOGIN, screen.intent.getAction());
        // The login screen asks for exactly the user_friends permission.
        assertEquals(Arrays.asList("user_friends"), screen.intent.getStringArrayListExtra(FacebookScreens.EXTRA_PERMISSIONS));
        assertEquals(Arrays.asList("LoginCallback(7, 200)"), NativeGame.calls);
        assertTrue(FacebookXBridge.isLoggedIn());
        assertEquals("tok-1", FacebookXBridge.getAccessToken());
        assertEquals("1001", FacebookXBridge.getFBId());
    }

    @Test
    public void loginCancelledOrWithoutATokenReports404() {
        FacebookXBridge.login(8);
        answer(Activity.RESULT_CANCELED, null);
        FacebookXBridge.login(9);
        // RESULT_OK with a user id but no token still counts as a failed login.
        answer(Activity.RESULT_OK, extras(FacebookScreens.EXTRA_USER_ID, "1001"));

        assertEquals(Arrays.asList("LoginCallback(8, 404)", "LoginCallback(9, 404)"), NativeGame.calls);
        assertFalse(FacebookXBridge.isLoggedIn());
    }

    @Test
    public void loginErrorReports401() {
        FacebookXBridge.login(10);
        // The error extra outweighs the token: the login fails and the token is not kept.
        answer(Activity.RESULT_OK, extras(FacebookScreens.EXTRA_TOKEN, "tok-2",
                FacebookScreens.EXTRA_USER_ID, "1001", FacebookScreens.EXTRA_ERROR, "network"));

        assertEquals(Arrays.asList("LoginCallback(10, 401)"), NativeGame.calls);
        assertFalse(FacebookXBridge.isLoggedIn());
    }

    @Test
    public void logoutDropsTheToken() {
        // A token set directly, without the login screen, already counts as logged in.
        AccessToken.setCurrentAccessToken(new AccessToken("tok-3", "1002"));
        assertTrue(FacebookXBridge.isLoggedIn());

        FacebookXBridge.logout();

        assertFalse(FacebookXBridge.isLoggedIn());
    }

    @Test
    public void sendRequestReports200AndTheScreenGetsRecipientAndMessage() {
        FacebookXBridge.sendRequest(11, 0, "2002", "Beat my score!");
        IntentForResult screen = answer(Activity.RESULT_OK, new Intent()
                .putExtra(FacebookScreens.EXTRA_REQUEST_ID, "req-1")
                .putStringArrayListExtra(FacebookScreens.EXTRA_RECIPIENTS, new ArrayList<String>(Arrays.asList("2002"))));

        assertEquals(FacebookScreens.GAME_REQUEST, screen.intent.getAction());
        assertEquals("2002", screen.intent.getStringExtra(FacebookScreens.EXTRA_TO));
        assertEquals("Beat my score!", screen.intent.getStringExtra(FacebookScreens.EXTRA_MESSAGE));
        assertEquals(Arrays.asList("SendRequestCallback(11, 200)"), NativeGame.calls);
    }

    @Test
    public void sendRequestCancelledReports404AndFailedReports400() {
        FacebookXBridge.sendRequest(12, 0, "2002", "hi");
        answer(Activity.RESULT_CANCELED, null);
        FacebookXBridge.sendRequest(13, 0, "2002", "hi");
        answer(Activity.RESULT_OK, extras(FacebookScreens.EXTRA_ERROR, "no such user"));

        assertEquals(Arrays.asList("SendRequestCallback(12, 404)", "SendRequestCallback(13, 400)"), NativeGame.calls);
    }

    @Test
    public void eachAnswerReachesItsOwnCallbackWhenLoginAndRequestAreOpen() {
        FacebookXBridge.login(14);
        IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        FacebookXBridge.sendRequest(15, 0, "2002", "hi");

        // answer takes the next started screen, which is the request; the earlier login screen is
        // then answered through its own intent.
        answer(Activity.RESULT_CANCELED, null);
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK,
                extras(FacebookScreens.EXTRA_TOKEN, "tok-4", FacebookScreens.EXTRA_USER_ID, "1003"));
        idle();

        // Callbacks come in the order the screens were answered, not the order in which they were
        // opened.
        assertEquals(Arrays.asList("SendRequestCallback(15, 404)", "LoginCallback(14, 200)"), NativeGame.calls);
    }
}
