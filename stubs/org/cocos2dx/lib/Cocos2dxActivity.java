/*
 * Stand-in for the cocos2d-x engine's Java activity (the engine itself is not here). It is a plain
 * Activity; the main looper stands for the engine's GL thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity {
    private final Handler mGLThread = new Handler(Looper.getMainLooper());

    /** Posts the work to the GL thread: it runs after the caller returns, as on a device. */
    public void runOnGLThread(final Runnable pRunnable) {
        mGLThread.post(pRunnable);
    }
}
