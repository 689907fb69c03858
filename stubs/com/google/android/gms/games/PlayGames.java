// Stand-in for Play Games Services (a games service, not rebuilt here): hands out the clients, which
// keep their state for the life of the process.
package com.google.android.gms.games;

import android.app.Activity;

public class PlayGames {
    private static final GamesSignInClient signInClient = new GamesSignInClient();
    private static final LeaderboardsClient leaderboardsClient = new LeaderboardsClient();
    private static final AchievementsClient achievementsClient = new AchievementsClient();
    private static final SnapshotsClient snapshotsClient = new SnapshotsClient();

    /**
     * Ignores the activity and hands every caller one shared client, whereas Play Games gives a
     * client tied to that activity.
     */
    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return signInClient;
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return leaderboardsClient;
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return achievementsClient;
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity) {
        return snapshotsClient;
    }
}
