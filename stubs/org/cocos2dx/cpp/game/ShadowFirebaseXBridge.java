/*
 * Stand-in for the native game's side of FirebaseXBridge (see NativeGame). A persist handle that
 * was removed gets no further callbacks, as its native object is gone.
 */
package org.cocos2dx.cpp.game;

import com.vellano.FirebaseX.FirebaseXBridge;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each callback is recorded in NativeGame, but persist callbacks for a handle already passed to
 * RemovePersistCallback are dropped. The getters answer from game.* system properties or from the
 * defaults.
 */
@Implements(FirebaseXBridge.class)
public class ShadowFirebaseXBridge {
    private static final Set<Long> s_removed = new HashSet<Long>();

    @Implementation
    protected static void OnCallbackErrorCodeOnce(long lCallback, int nErrorCode) {
        NativeGame.record("OnCallbackErrorCodeOnce", lCallback, nErrorCode);
    }

    @Implementation
    protected static void OnCallbackErrorCodePersist(long lCallback, int nErrorCode) {
        if (!s_removed.contains(lCallback)) {
            NativeGame.record("OnCallbackErrorCodePersist", lCallback, nErrorCode);
        }
    }

    @Implementation
    protected static void OnCallbackJSONStringOnce(long lCallback, String sJSON) {
        NativeGame.record("OnCallbackJSONStringOnce", lCallback, sJSON);
    }

    @Implementation
    protected static void OnCallbackJSONStringPersist(long lCallback, String sJSON) {
        if (!s_removed.contains(lCallback)) {
            NativeGame.record("OnCallbackJSONStringPersist", lCallback, sJSON);
        }
    }

    @Implementation
    protected static void RemovePersistCallback(long lCallback) {
        s_removed.add(lCallback);
        NativeGame.record("RemovePersistCallback", lCallback);
    }

    @Implementation
    protected static int getMultiplayerStartGameSyncMilliTime() {
        // A game.syncMilliTime that is not an int makes parseInt throw NumberFormatException.
        return Integer.parseInt(NativeGame.setting("syncMilliTime", "3000"));
    }

    @Implementation
    protected static String getSaveDataFullPath() {
        return NativeGame.file("saveDataPath", "mdrop-save.bin");
    }

    @Implementation
    protected static long getServerCurrentMilliTime() {
        return System.currentTimeMillis();
    }
}
