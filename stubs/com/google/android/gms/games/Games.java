// Stand-in for Google Play Games (com.google.android.gms.games), which no reachable registry
// serves: it hands out the leaderboards of the signed-in account.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class Games {
    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        // Scores are keyed by display name only, unlike the real per-account leaderboards.
        return new LeaderboardsClient(account.getDisplayName());
    }
}
