/* Stand-in for the native game's side of GameCenterXBridge (see NativeGame). */
package org.cocos2dx.cpp.game;

import com.vellano.GameCenterX.GameCenterXBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GameCenterXBridge.class)
public class ShadowGameCenterXBridge {
    private static boolean s_signedIn = false;

    @Implementation
    protected static boolean isGameCenterSignedIn() {
        return s_signedIn;
    }

    @Implementation
    protected static void GameCenterOnSignIn(boolean bSignedIn) {
        s_signedIn = bSignedIn;
        NativeGame.record("GameCenterOnSignIn", bSignedIn);
    }

    @Implementation
    protected static void GameCenterOnSignOut(boolean bSignedIn) {
        s_signedIn = false;
        NativeGame.record("GameCenterOnSignOut", bSignedIn);
    }
}
