/*
 * Tests the game-services bridge under Robolectric by calling the same static entry points the
 * native game uses. Each call runs on its own thread, and the main looper is then drained so that
 * work the bridge posted has run. Sign-in is driven by answering the started sign-in screen with a
 * result code. Outcomes are read from the screens the activity started, the callbacks recorded in
 * NativeGame.calls and the score and achievement collections on Games. The bridge and its shadow
 * keep state in static fields that outlive a test, so @Before resets those fields first.
 */
package com.vellano.GameCenterX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.GameHelper;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.cocos2dx.cpp.AppTestBase;
import org.cocos2dx.cpp.game.NativeGame;
import org.cocos2dx.cpp.game.ShadowGameCenterXBridge;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

public class GameCenterXBridgeTest extends AppTestBase {
    /**
     * Intent actions compared against lastScreen(); answerSignIn asserts SIGN_IN before answering,
     * so a mismatch fails there rather than delivering a result to the wrong request.
     */
    private static final String SIGN_IN = "com.google.android.gms.games.SIGN_IN";
    private static final String LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";
    private static final String ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    @Before
    public void signedOutWithNothingPending() {
        // These static flags cover readiness and the two requests that wait for sign-in; clearing
        // them stops a display requested in one test from opening a screen in the next.
        for (String flag : new String[] {"s_GameHelperReady", "s_FirstTimeSignInLeaderboard", "s_FirstTimeSignInAchievement"}) {
            ReflectionHelpers.setStaticField(GameCenterXBridge.class, flag, false);
        }
        // The shadow's signed-in flag decides whether setup connects at once, as
        // setupMakesTheHelperAndIsReady shows, so each test starts signed out.
        ReflectionHelpers.setStaticField(ShadowGameCenterXBridge.class, "s_signedIn", false);
        // The Games records are static collections, and clearing them is what makes the emptiness
        // checks in scoresAndAchievementsAreDroppedWhenNotSignedIn meaningful.
        Games.Leaderboards.bestScores.clear();
        Games.Achievements.unlocked.clear();
        Games.Achievements.steps.clear();
    }

    /** Calls the bridge as the game does, from its GL thread, then runs what that posted. */
    private static void game(Runnable call) {
        // Joining before draining ensures everything the call posted to the main looper is queued;
        // draining first could run before the post and miss it.
        Thread gl = new Thread(call);
        gl.start();
        try {
            gl.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        idle();
    }

    /** The screen the app started last (taken off Robolectric's list), or null. */
    private Intent lastScreen() {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    /** The sign-in screen, started last, closes with resultCode. */
    private void answerSignIn(int resultCode) {
        Intent signIn = lastScreen();
        assertEquals(SIGN_IN, signIn.getAction());
        // Routes resultCode to the activity for this intent's request; the drain lets the bridge's
        // follow-up run, such as callbacks and screens waiting on sign-in.
        shadowOf(activity).receiveResult(signIn, resultCode, null);
        idle();
    }

    private void signedIn() {
        // Goes through setup, signIn and an OK answer, then drops the recorded
        // GameCenterOnSignIn(true) so each test asserts only its own callbacks.
        game(GameCenterXBridge::setup);
        game(GameCenterXBridge::signIn);
        answerSignIn(Activity.RESULT_OK);
        NativeGame.calls.clear();
    }

    @Test
    public void setupMakesTheHelperAndIsReady() {
        // Before setup, displayGameCenter starts nothing and the bridge is not ready.
        game(GameCenterXBridge::displayGameCenter);
        assertNull(lastScreen());
        assertFalse(GameCenterXBridge.isReady());
        ReflectionHelpers.setStaticField(ShadowGameCenterXBridge.class, "s_signedIn", true);
        game(GameCenterXBridge::setup);
        assertTrue(GameCenterXBridge.isReady());
        // The game was signed in before: the new helper is started and connects.
        GameHelper helper = ReflectionHelpers.getStaticField(GameCenterXBridge.class, "s_GameHelper");
        assertTrue(helper.getApiClient().isConnected());
        game(GameCenterXBridge::displayGameCenter);
        assertEquals(SIGN_IN, lastScreen().getAction());
    }

    @Test
    public void signInReportsEachResultAndAsksNoMoreOnceIn() {
        game(GameCenterXBridge::setup);
        game(GameCenterXBridge::signIn);
        // Trace: the cancel reports false, the OK reports true, and the third signIn starts no
        // screen and reports nothing, leaving exactly two calls.
        answerSignIn(Activity.RESULT_CANCELED);
        game(GameCenterXBridge::signIn);
        answerSignIn(Activity.RESULT_OK);
        game(GameCenterXBridge::signIn);
        assertNull(lastScreen());
        assertEquals(Arrays.asList("GameCenterOnSignIn(false)", "GameCenterOnSignIn(true)"), NativeGame.calls);
    }

    @Test
    public void signOutIsReportedAndSignInIsAskedAgain() {
        signedIn();
        // signOut reports true and ends the session, so the next signIn has to start the sign-in
        // screen again.
        game(GameCenterXBridge::signOut);
        assertEquals(Arrays.asList("GameCenterOnSignOut(true)"), NativeGame.calls);
        game(GameCenterXBridge::signIn);
        assertEquals(SIGN_IN, lastScreen().getAction());
    }

    @Test
    public void reSignInKeepsTheSession() {
        signedIn();
        // reSignIn on a live session reports no callback and keeps the connection, so achievements
        // open directly without asking to sign in.
        game(GameCenterXBridge::reSignIn);
        game(GameCenterXBridge::displayAchievements);
        assertEquals(ACHIEVEMENTS, lastScreen().getAction());
        assertTrue(NativeGame.calls.isEmpty());
    }

    @Test
    public void displayWhenSignedInStartsTheScreen() {
        signedIn();
        game(GameCenterXBridge::displayGameCenter);
        assertEquals(LEADERBOARDS, lastScreen().getAction());
        // The leaderboard id travels as the "leaderboardId" extra on the single-leaderboard
        // intent.
        game(() -> GameCenterXBridge.displayLeaderboard("lb1"));
        Intent board = lastScreen();
        assertEquals("com.google.android.gms.games.SHOW_LEADERBOARD", board.getAction());
        assertEquals("lb1", board.getStringExtra("leaderboardId"));
        game(GameCenterXBridge::displayAchievements);
        assertEquals(ACHIEVEMENTS, lastScreen().getAction());
    }

    @Test
    public void displayBeforeSignInOpensTheAskedScreensOnceSignedIn() {
        game(GameCenterXBridge::setup);
        game(() -> GameCenterXBridge.displayLeaderboard("lb1"));
        // A cancelled sign-in opens nothing, yet the leaderboard request survives, because it is
        // opened after the later OK.
        answerSignIn(Activity.RESULT_CANCELED);
        assertNull(lastScreen());
        game(GameCenterXBridge::displayAchievements);
        answerSignIn(Activity.RESULT_OK);
        // Started in turn: the all-leaderboards screen (not lb1's), then the achievements.
        assertEquals(ACHIEVEMENTS, lastScreen().getAction());
        assertEquals(LEADERBOARDS, lastScreen().getAction());
        assertNull(lastScreen());
    }

    @Test
    public void quickScoresKeepTheirOwnValues() {
        signedIn();
        // Both submits run back to back on one thread before the looper drains, so the test passes
        // only if each posted task carries its own id and score.
        game(() -> {
            GameCenterXBridge.submitScore("lb1", 10);
            GameCenterXBridge.submitScore("lb2", 20);
        });
        // Map equality ignores order; a shared value would show up as 20 under both ids.
        assertEquals(Map.of("lb1", 10L, "lb2", 20L), Games.Leaderboards.bestScores);
    }

    @Test
    public void unlockUnlocks() {
        signedIn();
        game(() -> GameCenterXBridge.unlock("a1"));
        assertEquals(Set.of("a1"), Games.Achievements.unlocked);
    }

    @Test
    public void incrementAddsTheSteps() {
        signedIn();
        game(() -> GameCenterXBridge.increment("a2", 3));
        // The steps map records 3 for a2 after a single increment from zero.
        assertEquals(Map.of("a2", 3), Games.Achievements.steps);
    }

    @Test
    public void scoresAndAchievementsAreDroppedWhenNotSignedIn() {
        // Set up but not signed in: none of the three calls reaches Games, and none of them starts
        // a sign-in screen.
        game(GameCenterXBridge::setup);
        game(() -> {
            GameCenterXBridge.submitScore("lb1", 10);
            GameCenterXBridge.unlock("a1");
            GameCenterXBridge.increment("a2", 3);
        });
        assertTrue(Games.Leaderboards.bestScores.isEmpty());
        assertTrue(Games.Achievements.unlocked.isEmpty() && Games.Achievements.steps.isEmpty());
        assertNull(lastScreen());
    }
}
