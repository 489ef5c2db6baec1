/*
 * Robolectric test that starts AppActivity through setup() and checks two effects: a "Home Screen
 * - Android" hit is the first recorded tracker hit, and FirebaseXBridge.userSignInOnServer(1)
 * answers NativeGame with a uid JSON for callback id 1. Shared static state is reset first, then
 * the activity is closed at the end.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.auth.FirebaseAuth;
import com.vellano.AnalyticsX.AnalyticsXBridge;
import com.vellano.FirebaseX.FirebaseXBridge;

import org.cocos2dx.cpp.game.NativeGame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startInitialisesTheBridges() {
        // Static state lives on between tests in one JVM, so the init flag, the recorded hits and
        // the signed-in user are reset; the hit at index 0 and the uid then come from this run
        // alone.
        ReflectionHelpers.setStaticField(AnalyticsXBridge.class, "s_bInitialized", false);
        Tracker.hits.clear();
        FirebaseAuth.getInstance().signOut();

        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        assertEquals("Home Screen - Android", Tracker.hits.get(0).get("screenName"));

        // The uid is answered only by the auth listener that onStart registers.
        NativeGame.calls.clear();
        FirebaseXBridge.userSignInOnServer(1);
        // Runs the work queued on the main looper so the sign-in answer reaches NativeGame.calls
        // before the assertion reads it.
        ShadowLooper.idleMainLooper();
        assertTrue(NativeGame.calls.toString(), NativeGame.calls.get(0).startsWith("OnCallbackJSONStringOnce(1, {\"uid\":\""));
        app.pause().stop().destroy();
    }
}
