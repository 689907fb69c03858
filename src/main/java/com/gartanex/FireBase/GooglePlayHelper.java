/*
 * A static bridge between Unity and Google Play Games services covering sign-in, leaderboards,
 * achievements and saved-game snapshots, plus a Firebase sign-in that uses a Play Games server
 * auth code. initialize must run first, because every sign-in call uses the gamesSignInClient it
 * creates. The static isSignIn flag, written by the sign-in callbacks, gates score submission and
 * leaderboard display. When a leaderboard is requested while signed out, isSignInWillSetRank makes
 * the next successful interactive sign-in ask Unity for both rank values. Those values arrive
 * through the OnReceive methods into the submit methods. onActivityResult chooses the snapshot
 * name that loadSnapshot opens.
 */
package com.gartanex.FireBase;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.gartanex.JKSDK;
import com.gartanex.Utils.JKLogger;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PlayGamesAuthProvider;
import com.unity3d.player.R;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Random;

public class GooglePlayHelper {
    /**
     * Stays null until initialize runs; SignInGooglePlay, StartSignInGooglePlayIntent and
     * firebaseAuthWithPlayGames all depend on it.
     */
    private static GamesSignInClient gamesSignInClient;
    private static final int RC_ACHIEVEMENT_UI = 9003;
    /**
     * Request codes passed to startActivityForResult for the achievements screen and the
     * saved-game picker.
     */
    private static final int RC_SAVED_GAMES = 9009;
    /**
     * The snapshot name opened by loadSnapshot; onActivityResult replaces it when the picker
     * returns a chosen or new save.
     */
    private static String mCurrentSaveName = "snapshotTemp";

    /**
     * Written from asynchronous sign-in callbacks, so it stays false until a check or sign-in
     * completes successfully.
     */
    public static boolean isSignIn = false;
    /**
     * Set only by the show-leaderboard methods and cleared after it has been acted on in a
     * successful interactive sign-in.
     */
    public static boolean isSignInWillSetRank = false;

    public static void initialize() {
        PlayGamesSdk.initialize(UnityPlayer.currentContext);
        // 获取 GamesSignInClient 实例
        gamesSignInClient = PlayGames.getGamesSignInClient(UnityPlayer.currentActivity);
    }

    /**
     * Checks the existing authentication without showing any UI; unlike
     * StartSignInGooglePlayIntent, it only updates isSignIn and never acts on isSignInWillSetRank.
     */
    public static void SignInGooglePlay() {
        gamesSignInClient.isAuthenticated().addOnCompleteListener(task -> {
            // A failed task counts as signed out, and the short-circuit means getResult is read
            // only from a successful task.
            isSignIn = task.isSuccessful() && task.getResult().isAuthenticated();
            JKLogger.Log("SignInGooglePlay:" + isSignIn);
        });
    }

    /**
     * Interactive sign-in; on success it also requests rank values from Unity if a leaderboard was
     * asked for while signed out.
     */
    public static void StartSignInGooglePlayIntent() {
        gamesSignInClient.signIn().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult().isAuthenticated()) {
                isSignIn = true;
                if (isSignInWillSetRank) {
                    // 通知 Unity 上报排行榜数据
                    notifyUnityForRankUpdates();
                    // Clearing the flag stops later sign-ins from asking Unity for the values
                    // again.
                    isSignInWillSetRank = false; // 重置标志
                }
            } else {
                isSignIn = false;
                JKLogger.LogError("Google Play sign-in failed");
            }
        });
    }

    public static void SubmitScoreSurvivalRank(int score) {
        if (!isSignIn) return;
        // Scores of 5 or below are never sent: 5 is dropped and 6 is submitted.
        if (score <= 5) return;

        PlayGames.getLeaderboardsClient(UnityPlayer.currentActivity)
                .submitScore(UnityPlayer.currentActivity.getString(R.string.leaderboard_survival_rank), score);
    }

    public static void SubmitScoreMedalRank(int score) {
        if (!isSignIn) return;

        // The medal leaderboard uses a threshold of 20: 20 is dropped and 21 is submitted.
        if (score <= 20) return;

        PlayGames.getLeaderboardsClient(UnityPlayer.currentActivity)
                .submitScore(UnityPlayer.currentActivity.getString(R.string.leaderboard_medal_rank), score);
    }

    /**
     * When signed out, this only starts sign-in; a successful sign-in triggers score resubmission,
     * and the leaderboard itself opens on a later call made while isSignIn is true.
     */
    public static void ShowSurvivalRankLeaderboard() {
        if (!isSignIn) {
            isSignInWillSetRank = true;
            StartSignInGooglePlayIntent();
            return;
        }

        final Activity activity = UnityPlayer.currentActivity;

        PlayGames.getLeaderboardsClient(activity)
                .getLeaderboardIntent(activity.getString(R.string.leaderboard_survival_rank))
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        // 使用传递的Activity实例来启动Intent
                        activity.startActivityForResult(intent, 9004);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        JKLogger.Log("faaaa");
                    }
                });
    }

    /**
     * Follows the same sign-in gate as ShowSurvivalRankLeaderboard, but with no failure listener
     * attached.
     */
    public static void ShowMedalRankLeaderboard() {
        if (!isSignIn) {
            isSignInWillSetRank = true; // 设置标志 稍后在登录成功回调中进行排行榜设置
            StartSignInGooglePlayIntent();
            return;
        }

        final Activity activity = UnityPlayer.currentActivity;

        PlayGames.getLeaderboardsClient(activity)
                .getLeaderboardIntent(activity.getString(R.string.leaderboard_medal_rank))
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        activity.startActivityForResult(intent, 9004);
                    }
                });
    }

    /**
     * Entry point through which Unity passes the PvP trophy value; it goes to the medal
     * leaderboard, so the sign-in check and the threshold of 20 apply.
     */
    public static void OnReceivePvpTrophyUnityValue(int value) {
        SubmitScoreMedalRank(value);
    }
    /**
     * Entry point through which Unity passes the survival value; it goes to the survival
     * leaderboard, where the threshold of 5 applies.
     */
    public static void OnReceivePassSurvivalUnityValue(int value) {
        SubmitScoreSurvivalRank(value);
    }

    /**
     * Sends two notices to Unity with empty payloads; nothing here waits for a reply.
     */
    private static void notifyUnityForRankUpdates() {
        JKSDK.NoticeUnity("GetPvpTrophyFromUnity", "");
        JKSDK.NoticeUnity("GetPassSurvivalFromUnity", "");
    }

    /**
     * Requests a server auth code for the web client ID with a forced token refresh, then
     * exchanges it for a Firebase credential; if the code request fails, nothing further happens.
     */
    public static void firebaseAuthWithPlayGames() {
        // 请求服务器端访问授权码
        gamesSignInClient.requestServerSideAccess(UnityPlayer.currentActivity.getString(R.string.default_web_client_id), true)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // 获取授权码
                        String authCode = task.getResult();

                        // 使用授权码登录 Firebase
                        FirebaseAuth mAuth = FirebaseAuth.getInstance();
                        AuthCredential credential = PlayGamesAuthProvider.getCredential(authCode);
                        mAuth.signInWithCredential(credential)
                                .addOnCompleteListener(UnityPlayer.currentActivity, t -> {
                                    if (t.isSuccessful()) {
                                        // Sign in success
                                        JKLogger.Log("signInWithCredential:success");
                                        mAuth.getCurrentUser();
                                    } else {
                                        JKLogger.LogError("signInWithCredential:failure", t.getException());
                                    }
                                });
                    }
                });
    }

    /**
     * Unlocks the achievement with the given ID in one step.
     */
    public static void AchievementsUnlock(String UUID) {
        PlayGames.getAchievementsClient(UnityPlayer.currentActivity).unlock(UUID);
    }

    public static void AchievementsIncrement(String UUID) {
        // Increments an incremental achievement by a single step per call.
        PlayGames.getAchievementsClient(UnityPlayer.currentActivity).increment(UUID, 1);
    }

    private static void showAchievements() {
        PlayGames.getAchievementsClient(UnityPlayer.currentActivity).getAchievementsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        UnityPlayer.currentActivity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                    }
                });
    }

    public static void showSavedGamesUI() {
        int maxNumberOfSavedGamesToShow = 5;

        // The picker shows up to five saves and offers both an add button and delete.
        PlayGames.getSnapshotsClient(UnityPlayer.currentActivity)
                .getSelectSnapshotIntent("See My Saves", true, true, maxNumberOfSavedGamesToShow)
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        UnityPlayer.currentActivity.startActivityForResult(intent, RC_SAVED_GAMES);
                    }
                });
    }

    /**
     * requestCode and resultCode are not checked, so any result carrying one of these snapshot
     * extras changes the current save name.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            if (data.hasExtra("com.google.android.gms.games.SNAPSHOT_METADATA")) {
                SnapshotMetadata snapshotMetadata = data.getParcelableExtra("com.google.android.gms.games.SNAPSHOT_METADATA");

                mCurrentSaveName = snapshotMetadata.getUniqueName();

            } else if (data.hasExtra("com.google.android.gms.games.SNAPSHOT_NEW")) {
                // A new save gets "snapshotTemp-" followed by a random 281-bit non-negative
                // integer written in base 13, which makes name collisions very unlikely.
                mCurrentSaveName = "snapshotTemp-" + new BigInteger(281, new Random()).toString(13);
            }
        }
    }

    /**
     * The snapshot must be open; its contents are replaced with data, and commitAndClose both
     * commits the change and closes the snapshot, so it cannot be written again afterwards.
     */
    private static Task<SnapshotMetadata> writeSnapshot(Snapshot snapshot, byte[] data, Bitmap coverImage, String desc) {
        snapshot.getSnapshotContents().writeBytes(data);

        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                .setCoverImage(coverImage)
                .setDescription(desc)
                .build();

        // Commit the operation
        return PlayGames.getSnapshotsClient(UnityPlayer.currentActivity).commitAndClose(snapshot, metadataChange);
    }

    private static Task<byte[]> loadSnapshot() {
        SnapshotsClient snapshotsClient = PlayGames.getSnapshotsClient(UnityPlayer.currentActivity);

        // Opens the save named mCurrentSaveName and creates it if missing; a failure is logged,
        // and getResult in the continuation then rethrows it, so the returned task fails.
        return snapshotsClient.open(mCurrentSaveName, true, 3)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        JKLogger.LogError("Error while opening Snapshot.", e);
                    }

                }).continueWith(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, byte[]>() {
                    @Override
                    public byte[] then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception {
                        Snapshot snapshot = task.getResult().getData();

                        try {
                            return snapshot.getSnapshotContents().readFully();
                        } catch (IOException e) {
                            JKLogger.LogError("Error while reading Snapshot.", e);
                        }

                        // A read error yields a successful task whose result is null, so callers
                        // must check for null bytes.
                        return null;
                    }

                }).addOnCompleteListener(new OnCompleteListener<byte[]>() {
                    @Override
                    public void onComplete(Task<byte[]> task) {
                    }

                });
    }
}
