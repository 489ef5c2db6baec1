/*
 * Checks the sharing, rating, link, dialog and local-notification entry points of the viral bridge
 * under Robolectric. Most calls start an activity, which the tests read back through the shadow
 * activity after draining the looper, and several also report to the native game through
 * NativeGame.calls. A notification goes through the alarm manager: the bridge schedules a
 * PendingIntent broadcast with a running id from 80000, and sending it by hand makes the
 * manifest's receiver post the notification. The screenshot path and the scene-ready flag are
 * system properties set per test and cleared afterwards.
 */
package com.vellano.ViralX;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;

import com.facebook.appevents.AppEventsLogger;

import org.cocos2dx.cpp.AppTestBase;
import org.cocos2dx.cpp.game.NativeGame;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class ViralXBridgeTest extends AppTestBase {
    /**
     * Holds the screenshot file for shareTitle; JUnit deletes it after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void resetIds() {
        // The notification id counter is static; resetting it to 80000 lets tests assert exact
        // ids, with the first alarm getting 80000.
        ReflectionHelpers.setStaticField(ViralXBridge.class, "m_nRunningID", 80000);
    }

    @After
    public void clearSettings() {
        System.clearProperty("game.screenShotPanelTitle");
        // With game.sceneReady unset, triggerNotification still schedules, as
        // triggerNotificationSchedulesAnAlarmThatPostsIt shows.
        System.clearProperty("game.sceneReady");
    }

    private Intent started() {
        // Drains first so a start posted by the call has happened before the most recent intent is
        // taken off the list.
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertOpened(String url) {
        Intent i = started();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // Compares parsed Uris, so the link must match exactly, query string included.
        assertEquals(Uri.parse(url), i.getData());
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // A bare package registered with the shadow package manager is enough for the installation
        // checks to find it.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void shareScoreSendsText() {
        ViralXBridge.shareScore("I scored 42");
        Intent i = started();
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertEquals("text/plain", i.getType());
        assertEquals("I scored 42", i.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareTitleAttachesTheScreenshotCopy() throws Exception {
        File shot = tmp.newFile("title.png");
        Files.write(shot.toPath(), new byte[] {1, 2, 3});
        System.setProperty("game.screenShotPanelTitle", shot.getPath());
        // With storage mounted the bridge copies the shot into the public Pictures directory and
        // attaches that copy as a PNG stream.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ViralXBridge.shareTitle("Play MDrop");
        Intent i = started();
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ExampleStudio/PanelTitle.png");
        assertEquals("image/png", i.getType());
        assertEquals(Uri.fromFile(copy), i.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));
        assertEquals("Play MDrop", i.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareTitleWithoutStorageSendsTextOnly() {
        // Unmounted storage means no copy: the share falls back to text/plain with no stream.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ViralXBridge.shareTitle("Play MDrop");
        Intent i = started();
        assertEquals("text/plain", i.getType());
        assertNull(i.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Play MDrop", i.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToRateTellsTheGameThenOpensTheStore() {
        ViralXBridge.goToRate();
        // Asserted before any drain, so onViralRated is recorded during goToRate itself, ahead of
        // the store page opening.
        assertEquals(Arrays.asList("onViralRated()"), NativeGame.calls);
        assertOpened("market://details?id=com.obsavik.mdrop");
    }

    @Test
    public void goToLikeOpensTheFacebookAppOnlyWhenInstalled() {
        // Without the package installed a web page opens; once it is installed, the app's own
        // scheme opens instead, and both calls report liked.
        ViralXBridge.goToLike();
        assertOpened("http://m.facebook.com/mdropgame");
        install("com.facebook.katana");
        ViralXBridge.goToLike();
        assertOpened("fb://page/mdropgame");
        assertEquals(Arrays.asList("onViralLiked()", "onViralLiked()"), NativeGame.calls);
    }

    @Test
    public void linksOpenTheirPages() {
        // Each started() consumes the latest intent, so every link is checked right after its own
        // call.
        ViralXBridge.goToPrivacyPolicy();
        assertOpened("https://www.sample-studio.example/privacy");
        ViralXBridge.goToMoreGames();
        assertOpened("https://play.google.com/store/apps/developer?id=Example%20Studio");
        ViralXBridge.goToMonkeyMelody();
        assertOpened("https://www.sample-studio.example");
    }

    /** Shows the offer, checks it can't be cancelled; later does nothing, don't-show skips. */
    private AlertDialog offer(Runnable show) {
        show.run();
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // Not cancelable, so it cannot be dismissed without pressing a button.
        assertFalse(shadowOf(d).isCancelable());
        // The positive button reports nothing and starts nothing; the neutral button then reports
        // onViralSkipped.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(NativeGame.calls.isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(Arrays.asList("onViralSkipped()"), NativeGame.calls);
        NativeGame.calls.clear();
        return d;
    }

    @Test
    public void offerToRateButtons() {
        AlertDialog d = offer(() -> ViralXBridge.offerToRate("Rate", "Like it?", "Ok", "Later", "Never"));
        // The negative button takes the action: it opens the store page and reports rated.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertOpened("market://details?id=com.obsavik.mdrop");
        assertEquals(Arrays.asList("onViralRated()"), NativeGame.calls);
    }

    @Test
    public void offerToLikeButtons() {
        AlertDialog d = offer(() -> ViralXBridge.offerToLike("Like", "Like us?", "Ok", "Later", "Never"));
        // No app package is installed in this test, so the web page opens.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertOpened("http://m.facebook.com/mdropgame");
        assertEquals(Arrays.asList("onViralLiked()"), NativeGame.calls);
    }

    @Test
    public void isAppInstalledFollowsThePackageManager() {
        install("com.example.other");
        assertTrue(ViralXBridge.isAppInstalled("com.example.other"));
        assertFalse(ViralXBridge.isAppInstalled("com.example.absent"));
    }

    @Test
    public void openInAppSheetOpensTheStorePageWithReferrer() {
        ViralXBridge.openInAppSheet("com.example.other");
        // The referrer is URL-encoded into a single query parameter of the store link.
        assertOpened("market://details?id=com.example.other&referrer=utm_source%3DHPLink%26utm_medium%3Dmoregames");
    }

    @Test
    public void openAppStartsItsLauncher() {
        install("com.example.other");
        ComponentName main = new ComponentName("com.example.other", "com.example.other.Main");
        // The launch intent resolves only if the package has an activity with a MAIN and LAUNCHER
        // filter, which openApp then starts.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, filter);
        ViralXBridge.openApp("com.example.other");
        assertEquals(main, started().getComponent());
    }

    @Test
    public void triggerNotificationSchedulesAnAlarmThatPostsIt() throws Exception {
        ViralXBridge.triggerNotification("Come back", 60);
        ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // 60 seconds become 60 × 1000 = 60000 ms added to the current time.
        assertEquals(ShadowSystem.currentTimeMillis() + 60000, alarm.triggerAtTime); // the app's (frozen) clock
        Intent sent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("MDrop", sent.getStringExtra("title"));
        assertTrue(sent.getBooleanExtra("se", false));

        alarm.operation.send(); // the alarm goes off: its broadcast reaches the manifest's receiver
        idle();
        // The broadcast posts the notification under id 80000, the first id after the reset.
        Notification n = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(80000);
        assertEquals("MDrop", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void triggerNotificationNeedsTheSceneAndCyclesTenIds() {
        // A scene-ready value of "false" schedules no alarm at all.
        System.setProperty("game.sceneReady", "false");
        ViralXBridge.triggerNotification("Not yet", 60);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        System.setProperty("game.sceneReady", "true");
        // Eleven calls over ten ids: k=0 gets 80000 and k=9 gets 80009, then k=10 wraps back to
        // 80000 and replaces that alarm, which leaves ten alarms.
        for (int k = 0; k <= 10; k++) {
            ViralXBridge.triggerNotification("msg" + k, 60 + k);
        }
        List<ScheduledAlarm> all = alarms().getScheduledAlarms();
        assertEquals(10, all.size());
        for (ScheduledAlarm a : all) {
            Intent sent = shadowOf(a.operation).getSavedIntent();
            int id = sent.getIntExtra("nID", -1);
            // Each alarm's request code equals its id, which is why the wrapped call replaces the
            // first alarm; the others carry "msg" plus id minus 80000.
            assertEquals(id, shadowOf(a.operation).getRequestCode());
            assertEquals(id == 80000 ? "msg10" : "msg" + (id - 80000), sent.getStringExtra("msg"));
        }
    }

    @Test
    public void clearAllNotificationCancelsAlarmsAndRestartsIds() {
        ViralXBridge.triggerNotification("a", 60);
        ViralXBridge.triggerNotification("b", 60);
        // Cancels every scheduled alarm and restarts the counter, so the next alarm gets 80000
        // again.
        ViralXBridge.ClearAllNotification();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        ViralXBridge.triggerNotification("c", 60);
        assertEquals(80000, shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent().getIntExtra("nID", -1));
    }

    @Test
    public void activateAppActivatesTheAppIdThatWasSet() {
        ViralXBridge.facebookSetAppId("123456789012345");
        ViralXBridge.facebookActivateApp();

        // Reads back the application and the app id that AppEventsLogger recorded, showing that
        // activation used the id set just before.
        assertSame(activity.getApplication(), ReflectionHelpers.getStaticField(AppEventsLogger.class, "s_application"));
        assertEquals("123456789012345", ReflectionHelpers.getStaticField(AppEventsLogger.class, "s_appId"));
    }
}
