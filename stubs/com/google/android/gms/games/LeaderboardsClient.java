// Stand-in for Google Play Games' leaderboards, which are not rebuilt: each account's best score
// on each leaderboard is kept in memory for this run, and the leaderboards screen's intent carries
// them as extras (leaderboard id to score).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient {
    /** The action of the screen that shows all leaderboards. */
    public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";

    private static final Map<String, Map<String, Long>> bestScores = new HashMap<>();
    private final Map<String, Long> scores;

    LeaderboardsClient(String accountName) {
        Map<String, Long> kept = bestScores.get(accountName);
        if (kept == null) {
            kept = new HashMap<>();
            bestScores.put(accountName, kept);
        }
        scores = kept;
    }

    public void submitScore(String leaderboardId, long score) {
        Long best = scores.get(leaderboardId);
        // The higher score always wins here, while a real leaderboard may rank lower scores first.
        if (best == null || score > best) {
            scores.put(leaderboardId, score);
        }
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        Intent intent = new Intent(ACTION_SHOW_LEADERBOARDS);
        for (Map.Entry<String, Long> entry : scores.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue().longValue());
        }
        return Task.forResult(intent);
    }
}
