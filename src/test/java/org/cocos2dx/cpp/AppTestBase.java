package org.cocos2dx.cpp;

import org.cocos2dx.cpp.game.NativeGame;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts AppActivity as the app does, before each test, and closes it after. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<AppActivity> app;
    protected AppActivity activity;

    @Before
    public void startApp() {
        app = Robolectric.buildActivity(AppActivity.class).setup();
        activity = app.get();
        idle();
        NativeGame.calls.clear();
    }

    @After
    public void closeApp() {
        app.pause().stop().destroy();
    }

    /** Runs the work posted to the UI and GL threads. */
    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
