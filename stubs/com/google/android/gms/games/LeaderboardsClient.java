// Stand-in for the Play Games leaderboards client (see PlayGames): keeps each board's best score
// and records submissions to Logcat under the tag "PlayGames".
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient {
    private final Map<String, Long> bestScores = new HashMap<>();

    public void submitScore(String leaderboardId, long score) {
        // Keeps the larger score even where a Play Games board ranks lower scores first.
        bestScores.merge(leaderboardId, score, Math::max);
        Log.i("PlayGames", "Score " + score + " submitted to " + leaderboardId + ", best " + bestScores.get(leaderboardId));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                .putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId));
    }
}
