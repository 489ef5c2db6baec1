/* Stand-in for the native game's side of IapXBridge (see NativeGame). */
package org.cocos2dx.cpp.game;

import com.vellano.IapX.IapXBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(IapXBridge.class)
public class ShadowIapXBridge {
    @Implementation
    protected static void tryPurchaseCallback(long lCallback, int nCode, String strJsonResult) {
        NativeGame.record("tryPurchaseCallback", lCallback, nCode, strJsonResult);
    }

    @Implementation
    protected static void VerifyGooglePlayOrder(long lCallback, String strOriginalPurchaseJSON, String sSignature, String strProductId) {
        NativeGame.record("VerifyGooglePlayOrder", lCallback, strOriginalPurchaseJSON, sSignature, strProductId);
    }

    @Implementation
    protected static void queryProductInformationCallback(long lCallback, int nCode, String strResult) {
        NativeGame.record("queryProductInformationCallback", lCallback, nCode, strResult);
    }

    @Implementation
    protected static void setCallCount(int result) {
        NativeGame.record("setCallCount", result);
    }
}
