/*
 * Wires six bridges into the Cocos2d-x activity. onCreate hands each one the activity and, for all
 * but GameCenterX, the Application. onStart and onStop reach AnalyticsX, FirebaseX and
 * GameCenterX, and activity results go to IapX first. onDestroy tears down every bridge before the
 * framework's own teardown.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.os.Bundle;

import com.vellano.AnalyticsX.AnalyticsXBridge;
import com.vellano.FacebookX.FacebookXBridge;
import com.vellano.FirebaseX.FirebaseXBridge;
import com.vellano.GameCenterX.GameCenterXBridge;
import com.vellano.IapX.IapXBridge;
import com.vellano.ViralX.ViralXBridge;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The app's main activity: hands itself and its Application to every bridge, and forwards the
 * activity's life cycle and results to them.
 */
public class AppActivity extends Cocos2dxActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AnalyticsX accepts these two in either order and sends its home screen view once it
        // holds both, as AnalyticsXBridgeTest checks.
        AnalyticsXBridge.initAnalyticsXBridgeActivity(this);
        AnalyticsXBridge.initAnalyticsXBridgeApplication(getApplication());
        FacebookXBridge.initFacebookXBridge(this);
        FacebookXBridge.initFacebookXBridgeApplication(getApplication());
        FirebaseXBridge.initFirebaseXBridge(this);
        FirebaseXBridge.initFirebaseXBridgeApplication(getApplication());
        GameCenterXBridge.initGameCenterXBridge(this);
        IapXBridge.initIapXBridge(this);
        IapXBridge.initIapXBridgeApplication(getApplication());
        ViralXBridge.initViralXBridge(this);
        ViralXBridge.initViralXBridgeApplication(getApplication());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bridges hear of the start after the framework's own onStart, and of the stop before
        // super.onStop.
        AnalyticsXBridge.onActivityStart();
        FirebaseXBridge.onActivityStart();
        GameCenterXBridge.onActivityStart();
    }

    @Override
    protected void onStop() {
        AnalyticsXBridge.onActivityStop();
        FirebaseXBridge.onActivityStop();
        GameCenterXBridge.onActivityStop();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A purchase result taken by IapX goes no further.
        if (!IapXBridge.onActivityResult(requestCode, resultCode, data)) {
            // A result that IapX declines goes to all three, the framework first; no return value
            // is checked, so none of them can keep it from the others.
            super.onActivityResult(requestCode, resultCode, data);
            FacebookXBridge.onActivityResult(requestCode, resultCode, data);
            GameCenterXBridge.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        AnalyticsXBridge.destroyAnalyticsXBridge();
        FacebookXBridge.destroyFacebookXBridge();
        FirebaseXBridge.destroyFirebaseXBridge();
        GameCenterXBridge.destroyGameCenterXBridge();
        IapXBridge.onDestroyIapXBridge();
        ViralXBridge.destroyViralXBridge();
        super.onDestroy();
    }
}
