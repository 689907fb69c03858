/*
 * Stores and fetches one Firestore document per user in "users", whose "d" field holds a cache
 * file as base64. An upload runs StartFireStoreSave's gates, points FireBaseUtils at the user's
 * save directory and picks the newest cache file. It claims that file by raising
 * FireStoreSaverWorker.currentUploadingTimestamp and merges it into the document with
 * SaveToFireStoreAsync, deleting the local file on success. After a claim, each exit path calls
 * FireStoreSaverWorker.finishUpload. A download races Firestore's get() against a 15-second
 * timeout through a TaskCompletionSource.
 */
package com.gartanex.FireBase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.gartanex.JKSDK;
import com.gartanex.Utils.JKLogger;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.SetOptions;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

public class FireStoreManager {

    private static final long DOWNLOAD_TIMEOUT_MS = 15 * 1000L;

    /**
     * Reports the outcome of an upload attempt; gate refusals also arrive through onFailure with a
     * short reason.
     */
    public interface FirestoreUploadCallback {
        void onSuccess();
        void onFailure(String error);
        void onTimeout();
    }

    /**
     * For a non-null uid, each download call ends in exactly one of these methods. "d" missing or
     * null counts as onDocumentNotFound, not as a failure.
     */
    public interface FirestoreDownloadCallback {
        void onSuccess(String uid, String base64);
        void onFailure(Exception e);
        void onTimeout();
        void onDocumentNotFound();
    }

    /**
     * Applies default settings and rethrows any error, so FireStoreSaver.initialize's catch runs
     * cleanup.
     */
    public static void configureFireStore() {
        try {
            FirebaseFirestoreSettings settings =
                    new FirebaseFirestoreSettings.Builder().build();

            FirebaseFirestore.getInstance().setFirestoreSettings(settings);

            JKLogger.Log("Saver configured successfully");
        } catch (Exception e) {
            JKLogger.LogError("Saver Failed to configure", e);
            throw e;
        }
    }

    /**
     * Gates run in order: network, then a non-empty uid, then the rate limit. CanExecute records
     * the time when it passes, so only a call that gets past the first two checks uses up the
     * 30-second window, even if the download fails later.
     */
    public static void StartDownLoadFireStoreForCheck(Context context, String uid, FirestoreDownloadCallback callback) {

        if(!JKSDK.IsOnLine()){
            callback.onFailure(new IllegalStateException("No network"));
            return;
        }

        if (uid.isEmpty()) {
            callback.onFailure(new IllegalArgumentException("UID is empty"));
            return;
        }

        if (!FireBaseUtils.CanExecute(context)) {
            callback.onFailure(new IllegalStateException("Time restriction"));
            return;
        }

        JKLogger.Log(
                "downloadFireStore: start download for user=" + uid);

        DocumentReference docRef =
                FirebaseFirestore.getInstance()
                        .collection("users")
                        .document(uid);

        TaskCompletionSource<DocumentSnapshot> tcs =
                new TaskCompletionSource<>();

        // Task listeners and this handler both run on the main thread, so the timeout and the
        // completion listener never run at the same time.
        Handler handler = new Handler(Looper.getMainLooper());
        // On timeout the callback gets onTimeout only: the complete listener below also sees the
        // failed task and skips onFailure for the TimeoutException.
        Runnable timeoutRunnable = () -> {
            if (tcs.trySetException(new TimeoutException("FireStore get() timeout"))) {
                callback.onTimeout();
            }
        };

        handler.postDelayed(timeoutRunnable, DOWNLOAD_TIMEOUT_MS);

        // Whichever of the real result and the timeout reaches the TaskCompletionSource first
        // wins; a later trySet call has no effect.
        docRef.get()
                .addOnSuccessListener(tcs::trySetResult)
                .addOnFailureListener(tcs::trySetException);

        tcs.getTask().addOnCompleteListener(task -> {
            // Cancels the pending timeout so it cannot fire after a real result has arrived.
            handler.removeCallbacks(timeoutRunnable);

            if (!task.isSuccessful()) {
                if (!(task.getException() instanceof TimeoutException)) callback.onFailure(task.getException());
                return;
            }

            DocumentSnapshot doc = task.getResult();
            if (doc == null || !doc.exists()) {
                callback.onDocumentNotFound();
                return;
            }

            Map<String, Object> data = doc.getData();
            if (data == null || !data.containsKey("d")) {
                callback.onDocumentNotFound();
                return;
            }

            String base64 = (String) data.get("d");
            if (base64 == null) {
                callback.onDocumentNotFound();
                return;
            }

            callback.onSuccess(uid, base64);
        });
    }

    /**
     * Refusal order: offline, conflict lock, bind in progress, no valid user, then no cache file
     * or a file not newer than the current claim. Example: with a claim at 500, a file stamped 500
     * is refused and one stamped 700 is claimed.
     */
    public static void StartFireStoreSave(FirestoreUploadCallback callback) {

        try {
            if(!JKSDK.IsOnLine()){
                if (callback != null) {
                    callback.onFailure("No network");
                }
                return;
            }

            Context context = UnityPlayer.currentContext;

            if (FireBaseUtils.isLockResolved(context)) {
                if (callback != null) {
                    callback.onFailure("Locked due to conflict check");
                }
                return;
            }

            if (FireBaseUtils.InBind(context)) {
                if (callback != null) {
                    callback.onFailure("In bind process");
                }
                return;
            }

            FirebaseUser user = AuthHelper.getValidUser();

            if (user == null) {
                if (callback != null) {
                    callback.onFailure("No valid user");
                }
                return;
            }

            // Recomputed on each attempt, so the directory and prefix follow whichever user is
            // signed in now. An IllegalStateException from hashing lands in the catch below.
            FireBaseUtils.InitSavePath(context);

            File latestFile = FireBaseUtils.findLatestCacheFileAndCleanupOld();

            if (latestFile == null) {
                if (callback != null) {
                    callback.onFailure("No latest cache file");
                }
                return;
            }

            long fileTimestamp = FireBaseUtils.parseFileTimestamp(latestFile);

            if (fileTimestamp <= FireStoreSaverWorker.currentUploadingTimestamp) {
                if (callback != null) {
                    callback.onFailure("File already uploading or older " + latestFile.getName());
                }
                return;
            }

            synchronized (FireStoreSaverWorker.class) {
                FireStoreSaverWorker.currentUploadingTimestamp = fileTimestamp;
            }

            byte[] data = SafeFileUtils.read(latestFile);

            // The claim is released, but the empty file stays on disk.
            if (data == null || data.length == 0) {
                FireStoreSaverWorker.finishUpload();
                if (callback != null) {
                    callback.onFailure("File is empty" + latestFile.getName());
                }
                return;
            }

            JKLogger.Log("Saver Uploading file=" + latestFile.getName() + " size=" + data.length);

            SaveToFireStoreAsync(user.getUid(), data, fileTimestamp, latestFile, callback);

        } catch (Exception e) {
            FireStoreSaverWorker.finishUpload();

            if (callback != null) {
                callback.onFailure(e.toString());
            }
        }
    }

    /**
     * A merge write replaces only "d" and "timestamp", leaving any other fields in the document
     * intact.
     */
    private static void SaveToFireStoreAsync(
            String uid,
            byte[] data,
            long fileTimestamp,
            File fileToUpload,
            FirestoreUploadCallback callback) {

        try {
            // 将二进制数据转换为 Base64 字符串
            String base64 = Base64.encodeToString(data, Base64.NO_WRAP);
            Map<String, Object> map = new HashMap<>();
            map.put("d", base64);
            map.put("timestamp", fileTimestamp);

            FirebaseFirestore db = FirebaseFirestore.getInstance();

            Handler handler = new Handler(Looper.getMainLooper());
            // After 30 seconds without a result, the claim is released so a later attempt can
            // proceed, and the caller gets onTimeout.
            Runnable timeoutRunnable = () -> {
                FireStoreSaverWorker.finishUpload();
                if (callback != null) {
                    callback.onTimeout();
                }
            };

            handler.postDelayed(timeoutRunnable, 30 * 1000);

            db.collection("users")
                    .document(uid)
                    .set(map, SetOptions.merge())
                    .addOnSuccessListener(v -> {
                        // The uploaded file is deleted under the FireBaseUtils class lock before
                        // the claim is released.
                        FireBaseUtils.deleteLatestFile(fileToUpload);
                        FireStoreSaverWorker.finishUpload();

                        handler.removeCallbacks(timeoutRunnable);

                        if (callback != null) {
                            callback.onSuccess();
                        }
                    })
                    .addOnFailureListener(e -> {
                        FireStoreSaverWorker.finishUpload();

                        handler.removeCallbacks(timeoutRunnable);

                        if (callback != null) {
                            callback.onFailure(e.toString());
                        }
                    });

        } catch (Exception e) {
            FireStoreSaverWorker.finishUpload();

            if (callback != null) {
                callback.onFailure(e.toString());
            }
        }
    }
}
