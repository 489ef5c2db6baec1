/*
 * Stand-in for Google Play Games' leaderboards and achievements (a game service not reachable here).
 * What players post is kept in the static maps below; the screens are Intents naming the screen and
 * the id they show.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Games {
    public static final class Leaderboards {
        /** The best score posted to each leaderboard id. */
        public static final Map<String, Long> bestScores = new HashMap<String, Long>();

        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            Long best = bestScores.get(leaderboardId);
            if (best == null || score > best) {
                bestScores.put(leaderboardId, score);
            }
            System.out.println("[games] score " + score + " to " + leaderboardId + ", best " + bestScores.get(leaderboardId));
        }

        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
        }

        public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboardId", leaderboardId);
        }
    }

    public static final class Achievements {
        /** The ids of the unlocked achievements. */
        public static final Set<String> unlocked = new HashSet<String>();
        /** The steps added to each incremental achievement id. */
        public static final Map<String, Integer> steps = new HashMap<String, Integer>();

        public static void unlock(GoogleApiClient client, String achievementId) {
            unlocked.add(achievementId);
            System.out.println("[games] unlocked " + achievementId);
        }

        public static void increment(GoogleApiClient client, String achievementId, int numSteps) {
            Integer now = steps.get(achievementId);
            steps.put(achievementId, (now == null ? 0 : now) + numSteps);
            System.out.println("[games] " + achievementId + " at " + steps.get(achievementId) + " steps");
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
        }
    }
}
