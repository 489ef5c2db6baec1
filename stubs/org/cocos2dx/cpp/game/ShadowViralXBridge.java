/* Stand-in for the native game's side of ViralXBridge (see NativeGame). */
package org.cocos2dx.cpp.game;

import com.vellano.ViralX.ViralXBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

@Implements(ViralXBridge.class)
public class ShadowViralXBridge extends ShadowBroadcastReceiver {
    @Implementation
    protected static String getFacebookPageToLike() {
        return NativeGame.setting("facebookPage", "mdropgame");
    }

    @Implementation
    protected static String getAndroidAppId() {
        return NativeGame.setting("androidAppId", "com.obsavik.mdrop");
    }

    @Implementation
    protected static String getPrivacyPolicyUrl() {
        return NativeGame.setting("privacyPolicyUrl", "https://www.sample-studio.example/privacy");
    }

    @Implementation
    protected static String getScreenShotPanelScore() {
        return NativeGame.file("screenShotPanelScore", "PanelScore.png");
    }

    @Implementation
    protected static String getScreenShotPanelTitle() {
        return NativeGame.file("screenShotPanelTitle", "PanelTitle.png");
    }

    @Implementation
    protected static void onViralRated() {
        NativeGame.record("onViralRated");
    }

    @Implementation
    protected static void onViralLiked() {
        NativeGame.record("onViralLiked");
    }

    @Implementation
    protected static void onViralSkipped() {
        NativeGame.record("onViralSkipped");
    }

    @Implementation
    protected static boolean isSceneReady() {
        return Boolean.parseBoolean(NativeGame.setting("sceneReady", "true"));
    }
}
