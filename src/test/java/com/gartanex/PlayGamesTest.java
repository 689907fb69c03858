/*
 * Exercises GooglePlayHelper's Play Games sign-in, leaderboards, achievements, saved-game picker
 * and Firebase sign-in, reading the results from logs, Unity messages and activities started for
 * result. Every test starts signed out: the @Before clears the sign-in client's authenticated
 * field by reflection and resets GooglePlayHelper's two static flags, which would otherwise carry
 * over from the previous test. signIn() runs the interactive sign-in and settles its queued work.
 */
package com.gartanex;

import android.content.Intent;

import com.gartanex.FireBase.AuthHelper;
import com.gartanex.FireBase.GooglePlayHelper;
import com.gartanex.host.UnityHost;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.snapshot.SnapshotMetadata;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayGamesTest extends DeviceTest {
    @Before
    public void playerSignedOut() throws Exception {
        field(GamesSignInClient.class, "authenticated").setBoolean(PlayGames.getGamesSignInClient(activity), false);
        GooglePlayHelper.isSignIn = false;
        GooglePlayHelper.isSignInWillSetRank = false;
    }

    /**
     * Runs the interactive sign-in and waits for its callbacks, so the client is authenticated for
     * the calls that follow.
     */
    private static void signIn() {
        GooglePlayHelper.StartSignInGooglePlayIntent();
        UnityHost.settle();
    }

    @Test
    public void silentCheckFollowsTheSignIn() {
        // The silent check alone leaves the player signed out; it reports signed in only after an
        // interactive sign-in has authenticated the client.
        GooglePlayHelper.SignInGooglePlay();
        UnityHost.settle();
        assertFalse(GooglePlayHelper.isSignIn);
        signIn();
        GooglePlayHelper.SignInGooglePlay();
        UnityHost.settle();
        assertTrue(GooglePlayHelper.isSignIn);
    }

    @Test
    public void leaderboardWhileSignedOutSignsInAndAsksUnityForScores() {
        // While signed out, showing a board signs in and asks Unity for both scores instead of
        // opening anything, so no activity has been started yet.
        GooglePlayHelper.ShowMedalRankLeaderboard();
        UnityHost.settle();
        assertTrue(GooglePlayHelper.isSignIn);
        assertTrue(unity().contains("GetPvpTrophyFromUnity()"));
        assertTrue(unity().contains("GetPassSurvivalFromUnity()"));
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void scoresAboveTheThresholdsReachTheirBoards() {
        // Of the scores 50, 20, 21, 5 and 6, exactly two are submitted: 50 comes before sign-in,
        // and of the rest only 21 and 6 pass, so 20 and 5 fall at or under the thresholds.
        GooglePlayHelper.OnReceivePvpTrophyUnityValue(50);
        signIn();
        GooglePlayHelper.OnReceivePvpTrophyUnityValue(20);
        GooglePlayHelper.OnReceivePvpTrophyUnityValue(21);
        GooglePlayHelper.OnReceivePassSurvivalUnityValue(5);
        GooglePlayHelper.OnReceivePassSurvivalUnityValue(6);
        assertEquals(2, logs("PlayGames").stream().filter(m -> m.startsWith("Score")).count());
        assertTrue(logs("PlayGames").contains("Score 21 submitted to leaderboard_medal_rank, best 21"));
        assertTrue(logs("PlayGames").contains("Score 6 submitted to leaderboard_survival_rank, best 6"));
    }

    @Test
    public void leaderboardsOpenWhenSignedIn() {
        signIn();
        GooglePlayHelper.ShowSurvivalRankLeaderboard();
        UnityHost.settle();
        ShadowActivity.IntentForResult survival = shadowOf(activity).getNextStartedActivityForResult();
        // 9004 is the request code the helper uses for the survival board.
        assertEquals(9004, survival.requestCode);
        assertEquals("leaderboard_survival_rank", survival.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
        GooglePlayHelper.ShowMedalRankLeaderboard();
        UnityHost.settle();
        assertEquals("leaderboard_medal_rank", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
    }

    @Test
    public void achievementsUnlockAndStep() {
        // Unlocking logs once, and each increment of win_10 adds one step, so two calls reach step
        // 2.
        GooglePlayHelper.AchievementsUnlock("first_win");
        GooglePlayHelper.AchievementsIncrement("win_10");
        GooglePlayHelper.AchievementsIncrement("win_10");
        assertTrue(logs("PlayGames").contains("Achievement first_win unlocked"));
        assertTrue(logs("PlayGames").contains("Achievement win_10 at step 2"));
    }

    @Test
    public void savedGamesPickerKeepsThePickedOrANewName() throws Exception {
        GooglePlayHelper.showSavedGamesUI();
        UnityHost.settle();
        // The picker opens with request code 9009, and its result has to be passed back to
        // onActivityResult with the same code.
        assertEquals(9009, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // -1 is Activity.RESULT_OK; a picked snapshot's name becomes the current save name.
        GooglePlayHelper.onActivityResult(9009, -1, new Intent().putExtra("com.google.android.gms.games.SNAPSHOT_METADATA", new SnapshotMetadata("slot1")));
        assertEquals("slot1", field(GooglePlayHelper.class, "mCurrentSaveName").get(null));
        // Asking for a new snapshot creates a fresh name, checked only by its prefix and its
        // allowed characters because the generated part varies.
        GooglePlayHelper.onActivityResult(9009, -1, new Intent().putExtra("com.google.android.gms.games.SNAPSHOT_NEW", true));
        assertTrue(((String) field(GooglePlayHelper.class, "mCurrentSaveName").get(null)).matches("snapshotTemp-[0-9a-c]+"));
    }

    @Test
    public void playGamesPlayerSignsIntoFirebase() {
        signIn();
        GooglePlayHelper.firebaseAuthWithPlayGames();
        UnityHost.settle();
        // After Play Games sign-in, the Firebase uid starts with playgames.google.com_ and the
        // display name is empty.
        assertTrue(AuthHelper.getUid().startsWith("playgames.google.com_"));
        assertEquals("", AuthHelper.GetShowName());
    }
}
