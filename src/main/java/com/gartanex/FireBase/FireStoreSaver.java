/*
 * Schedules the uploads that FireStoreManager performs. For a signed-in user, initialize
 * configures Firestore once and starts a main-thread heartbeat that calls StartFireStoreSave every
 * RemoteConfigHelper.HANDLER_INTERVAL_MS. onPause enqueues a one-time FireStoreSaverWorker job
 * that runs five seconds later once the device is connected. cleanup stops the heartbeat, cancels
 * WorkManager work and resets both flags, so initialize can run again.
 */
package com.gartanex.FireBase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.gartanex.JKSDK;
import com.gartanex.Utils.JKLogger;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.TimeUnit;

public class FireStoreSaver {
    /**
     * Used with REPLACE, so repeated onPause calls keep only the newest request and restart its
     * 5-second delay.
     */
    private static final String UNIQUE_WORK_NAME = "FireStoreUploadWork";
    private static Handler handler;
    private static Runnable heartbeatTask;
    /**
     * Read by the heartbeat runnable on each tick; clearing it stops the self-reposting loop.
     */
    private static volatile boolean isHandlerRunning = false;
    private static volatile boolean isInitialized = false;

    /**
     * An anonymous user returns without setting isInitialized, so a call after sign-in can still
     * initialize. Any exception triggers cleanup, which leaves the flags reset for a retry.
     */
    public static synchronized void initialize() {
        if (isInitialized) {
            JKLogger.Log("Saver Already initialized, skip");
            return;
        }

        if (AuthHelper.isAnonymous()) {
            JKLogger.Log("Saver Invalid user ID, initialization aborted");
            return;
        }

        try {
            FireStoreManager.configureFireStore();

            Context context = UnityPlayer.currentContext;

            startHandlerHeartbeat(context);

            isInitialized = true;
            JKLogger.Log("Saver initialized successfully");
        } catch (Exception e) {
            JKLogger.LogError("Saver Initialization failed", e);
            cleanup();
        }
    }

    /**
     * 15 minutes is WorkManager's minimum periodic interval. KEEP leaves an existing "data_upload"
     * schedule untouched instead of restarting it.
     */
    private static void startWorkManagerHeartbeat(Context context) {
        try {
            PeriodicWorkRequest workRequest =
                    new PeriodicWorkRequest.Builder(FireStoreSaverWorker.class, 15, TimeUnit.MINUTES)
                            .setConstraints(
                                    new Constraints.Builder()
                                            .setRequiredNetworkType(NetworkType.CONNECTED)
                                            .build())
                            .setBackoffCriteria(
                                    BackoffPolicy.LINEAR,
                                    10,
                                    TimeUnit.SECONDS)
                            .build();

            WorkManager.getInstance(context)
                    .enqueueUniquePeriodicWork(
                            "data_upload",
                            ExistingPeriodicWorkPolicy.KEEP,
                            workRequest);

            JKLogger.Log("Saver WorkManager heartbeat started, interval=15 minutes");

        } catch (Exception e) {
            JKLogger.LogError("Saver Failed to start WorkManager heartbeat", e);
        }
    }

    /**
     * The isHandlerRunning guard prevents posting a second loop. The first upload runs after one
     * interval, not immediately.
     */
    private static synchronized void startHandlerHeartbeat(Context context) {
        if (isHandlerRunning) {
            JKLogger.Log("Saver Handler heartbeat already running");
            return;
        }

        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        heartbeatTask = new Runnable() {
            @Override
            public void run() {
                try {
                    if (isHandlerRunning) {
                        StartFireStoreSave();
                    }
                } catch (Exception e) {
                    JKLogger.LogError("Saver Handler heartbeat task failed", e);
                } finally {
                    // Reposting in finally keeps the loop alive when an upload throws. The
                    // interval is read again on each tick, so a new remote value takes effect from
                    // the next run.
                    if (handler != null && isHandlerRunning) {
                        handler.postDelayed(this, RemoteConfigHelper.HANDLER_INTERVAL_MS());
                    }
                }
            }
        };

        isHandlerRunning = true;
        handler.postDelayed(heartbeatTask, RemoteConfigHelper.HANDLER_INTERVAL_MS());

        JKLogger.LogWarning("Saver Handler heartbeat started, interval=" + RemoteConfigHelper.HANDLER_INTERVAL_MS() + "ms");
    }


    /**
     * The callbacks only log; refusals such as the rate limit or an upload already in progress
     * show up here as warnings.
     */
    public static void StartFireStoreSave() {
        FireStoreManager.StartFireStoreSave(new FireStoreManager.FirestoreUploadCallback() {
            @Override
            public void onSuccess() {
                JKLogger.Log("Save onSuccess");
            }

            @Override
            public void onFailure(String error) {
                JKLogger.LogWarning("Save onFailure" + error);
            }

            @Override
            public void onTimeout() {
                JKLogger.LogError("Save onTimeout");
            }
        });
    }

    /**
     * cancelAllWork cancels every unfinished WorkManager request in the app, including ones not
     * enqueued by this class.
     */
    public static synchronized void cleanup() {
        if (handler != null && heartbeatTask != null) {
            handler.removeCallbacks(heartbeatTask);
        }
        isHandlerRunning = false;

        Context context = UnityPlayer.currentContext;
        if (context != null) {
            try {
                WorkManager.getInstance(context).cancelAllWork();
                JKLogger.Log("Saver WorkManager heartbeat stopped");
            } catch (Exception e) {
                JKLogger.LogError("Saver Failed to stop WorkManager heartbeat", e);
            }
        }

        handler = null;
        heartbeatTask = null;
        isHandlerRunning = false;
        isInitialized = false;
        JKLogger.Log("Saver FireStoreSaver cleaned up");
    }

    /**
     * Checks only the network and that the user is signed in; it does not require initialize to
     * have run.
     */
    public static void onPause() {
        if(!JKSDK.IsOnLine()) {
            JKLogger.Log("Cannot trigger upload: not OnLine");
            return;
        }

        if (AuthHelper.isAnonymous()) {
            JKLogger.Log("Cannot trigger upload: not initialized");
            return;
        }

        try {
            Context context = UnityPlayer.currentContext;
            scheduleUpload(context);
        } catch (Exception e) {
            JKLogger.LogError("Failed to trigger immediate upload", e);
        }
    }

    /**
     * The job waits for a connected network, so an upload requested while offline runs once
     * connectivity returns.
     */
    private static void scheduleUpload(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest uploadWork =
                new OneTimeWorkRequest.Builder(FireStoreSaverWorker.class)
                        .setConstraints(constraints)
                        .setInitialDelay(5, TimeUnit.SECONDS)
                        .build();

        WorkManager.getInstance(context)
                .enqueueUniqueWork(
                        UNIQUE_WORK_NAME,
                        ExistingWorkPolicy.REPLACE,
                        uploadWork);
    }
}
