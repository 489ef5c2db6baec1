/* Stand-in for the native game's side of FacebookXBridge (see NativeGame). */
package org.cocos2dx.cpp.game;

import com.vellano.FacebookX.FacebookXBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each callback only records its arguments in NativeGame and runs no game code.
 */
@Implements(FacebookXBridge.class)
public class ShadowFacebookXBridge {
    @Implementation
    protected static void LoginCallback(long lCallback, int nErrorCode) {
        NativeGame.record("LoginCallback", lCallback, nErrorCode);
    }

    @Implementation
    protected static void SendRequestCallback(long lCallback, int nErrorCode) {
        NativeGame.record("SendRequestCallback", lCallback, nErrorCode);
    }
}
