/*
 * The host's part of the start (not the app's): Robolectric stands for the Android device. It
 * creates AppActivity as Android would, runs the work it posted, and closes it again. What reached
 * the native game's stand-in is printed as it arrives ("[native] ...").
 */
package org.cocos2dx.cpp;

import org.cocos2dx.cpp.game.NativeGame;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        System.out.println("AppActivity started");
        ShadowLooper.idleMainLooper();
        System.out.println("Reached the native game: " + NativeGame.calls);
        app.pause().stop().destroy();
        System.out.println("AppActivity destroyed");
    }
}
