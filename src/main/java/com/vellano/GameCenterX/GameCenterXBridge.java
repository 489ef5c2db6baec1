/*
 * Drives Google Play Games sign-in, leaderboards and achievements for native game code through a
 * GameHelper. setup must be called after initGameCenterXBridge, and it creates and starts the
 * helper on the UI thread. Until then, most calls do nothing because the helper is null. Screens
 * that need sign-in first start a sign-in and set a pending flag, and the listener reopens the
 * screen when sign-in succeeds. Sign-in results go to native code, and native code in turn
 * decides, through isGameCenterSignedIn, whether the lifecycle hooks start or stop the helper.
 */
package com.vellano.GameCenterX;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.GameHelper;

import java.lang.ref.WeakReference;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GameCenterXBridge {
    private static WeakReference<Cocos2dxActivity> s_activity = null;
    private static GoogleApiClient s_GoogleClient = null;

    private static GameHelper s_GameHelper = null;
    private static boolean s_GameHelperReady = false;
    /**
     * Pending flags are set when a display call had to start sign-in; onSignInSucceeded consumes
     * them.
     */
    private static boolean s_FirstTimeSignInLeaderboard = false;
    private static boolean s_FirstTimeSignInAchievement = false;

    public static void initGameCenterXBridge(Cocos2dxActivity activity)
    {
        // Only the first activity is kept until destroyGameCenterXBridge clears it.
        if(s_activity == null) {
            s_activity = new WeakReference<Cocos2dxActivity>(activity);
        }
    }

    public static void destroyGameCenterXBridge()
    {
        // Stops the helper before dropping it, so a later setup call can create a new one.
        if(s_GameHelper != null) {
            s_GameHelper.onStop();
            s_GameHelper = null;
        }
        s_activity = null;
    }

    /**
     * Request code for the leaderboard and achievement screens started below.
     */
    static private final int RC_REQUEST = 77778;
    public static boolean onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Returns false while setup has not yet created a helper. Otherwise it hands every result
        // to the helper, whatever the request code, and returns true.
        if(s_GameHelper == null)
            return false;


        s_GameHelper.onActivityResult(requestCode, resultCode, intent);

        return true;
    }

    public static void onActivityStart()
    {
        // Starts or stops the helper only while native code reports the player as signed in.
        if(s_GameHelper != null && isGameCenterSignedIn()) {
            s_GameHelper.onStart(s_activity.get());
        }
    }

    public static void onActivityStop()
    {
        if(s_GameHelper != null && isGameCenterSignedIn()) {
            s_GameHelper.onStop();
        }
    }

    public static void setup()
    {
        if(s_GameHelper == null) {
            // The ready flag is set before the helper exists, because the helper is built later on
            // the UI thread.
            s_GameHelperReady = true;
            // Two runnables are posted in order. Off the UI thread, runOnUiThread queues them, so
            // the helper is constructed before the second one calls setup on it.
            s_activity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 11 is the bit mask of requested GameHelper clients
                    s_GameHelper = new GameHelper(s_activity.get(), 11);
                }
            });

            s_activity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    s_GameHelper.setup(new GameCenterXBridgeListener());
                    // The activity has already started: the new helper is started here.
                    onActivityStart();
                }
            });
        }
    }

    /**
     * True from the first setup call on, even before the helper has been created.
     */
    public static boolean isReady() { return s_GameHelperReady; }

    /**
     * Needs setup to have run, because the helper is dereferenced without a null check. Nothing
     * happens when the player is already signed in.
     */
    public static void signIn()
    {
        s_activity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!s_GameHelper.isSignedIn()) {
                    s_GameHelper.beginUserInitiatedSignIn();
                }
            }
        });
    }

    public static void signOut()
    {
        s_activity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                s_GameHelper.signOut();
                // Native code is told of the sign-out right after it is requested, not from a
                // listener callback.
                GameCenterOnSignOut( true );
            }
        });
    }

    public static void reSignIn()
    {
        s_activity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                s_GameHelper.reconnectClient();
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                                           //
    // JAVA TO CPP FUNCTIONS                                                                     //
    //                                                                                           //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private static native boolean isGameCenterSignedIn();
    private static native void GameCenterOnSignIn(boolean bSignedIn);
    private static native void GameCenterOnSignOut(boolean bSignedIn);

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Top Game Center                                                                           //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public static void displayGameCenter()
    {
        if(s_GameHelper != null) {
            s_activity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When the player is not signed in, the screen is deferred: the flag makes
                    // onSignInSucceeded call displayGameCenter again.
                    if (!s_GameHelper.isSignedIn()) {
                        s_FirstTimeSignInLeaderboard = true;
                        s_GameHelper.beginUserInitiatedSignIn();
                    } else {
                        s_activity.get().startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(s_GameHelper.getApiClient()), RC_REQUEST);
                    }
                }
            });
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Leaderboard Game Center                                                                   //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public static void submitScore(final String leaderboardId, final int nScore)
    {
        if(s_GameHelper != null) {
            // Scores are dropped when not signed in, with no sign-in prompt.
            s_activity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (s_GameHelper.isSignedIn()) {
                        Games.Leaderboards.submitScore(s_GameHelper.getApiClient(), leaderboardId, nScore);
                    }
                }
            });
        }
    }

    public static void displayLeaderboard(final String leaderboardId)
    {
        if(s_GameHelper != null) {
            s_activity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!s_GameHelper.isSignedIn()) {
                        // Uses the same flag as displayGameCenter, so after sign-in the
                        // all-leaderboards screen opens rather than this leaderboardId.
                        s_FirstTimeSignInLeaderboard = true;
                        s_GameHelper.beginUserInitiatedSignIn();
                    } else {
                        s_activity.get().startActivityForResult(Games.Leaderboards.getLeaderboardIntent(s_GameHelper.getApiClient(), leaderboardId), RC_REQUEST);
                    }
                }
            });
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Achievements Game Center                                                                  //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public static void unlock(final String achievementId)
    {
        // Unlike the display calls, this runs on the caller's thread and drops the request when
        // the player is not signed in; increment does the same.
        if(s_GameHelper != null && s_GameHelper.isSignedIn()) {
            Games.Achievements.unlock(s_GameHelper.getApiClient(), achievementId);
        }
    }

    public static void increment(final String achievementId, final int nScore)
    {
        if(s_GameHelper != null && s_GameHelper.isSignedIn()) {
            Games.Achievements.increment(s_GameHelper.getApiClient(), achievementId, nScore);
        }
    }

    public static void displayAchievements()
    {
        if(s_GameHelper != null) {
            s_activity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!s_GameHelper.isSignedIn()) {
                        s_FirstTimeSignInAchievement = true;
                        s_GameHelper.beginUserInitiatedSignIn();
                    } else {
                        s_activity.get().startActivityForResult(Games.Achievements.getAchievementsIntent(s_GameHelper.getApiClient()), RC_REQUEST);
                    }
                }
            });
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                                           //
    // GAMEHELPER SIGN-IN LISTENER                                                               //
    //                                                                                           //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    static class GameCenterXBridgeListener implements GameHelper.GameHelperListener
    {
        @Override
        public void onSignInSucceeded() {
            GameCenterOnSignIn(true);
            // Each pending flag is cleared before its screen is reopened, so the retry runs once
            // per deferred request.
            if( s_FirstTimeSignInLeaderboard ) {
                s_FirstTimeSignInLeaderboard = false;
                displayGameCenter();
            }
            if( s_FirstTimeSignInAchievement ) {
                s_FirstTimeSignInAchievement = false;
                displayAchievements();
            }

        }

        @Override
        public void onSignInFailed() {
            // Native code receives false, and the pending flags stay set, so a later successful
            // sign-in still opens the requested screen.
            GameCenterOnSignIn(false);
        }
    }

}
