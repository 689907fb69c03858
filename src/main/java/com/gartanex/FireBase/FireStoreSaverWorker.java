/*
 * A WorkManager worker that uploads the newest local cache file to the signed-in user's Firestore
 * document users/<uid> as Base64 in field "d", along with the file's timestamp. startWork first
 * runs a chain of guards (network, valid user, bind in progress, conflict lock) that end early
 * with retry or failure. It then takes the latest cache file and skips it unless its timestamp is
 * newer than the static currentUploadingTimestamp. Otherwise it claims that timestamp before
 * reading and uploading. The returned future is completed either at once by a guard or later from
 * a Firestore listener, and finishUpload releases the claim on each path after it is taken.
 */
package com.gartanex.FireBase;

import android.content.Context;
import android.util.Base64;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.gartanex.Utils.JKLogger;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Worker：从缓存目录找到最新的缓存文件并上传到 Firestore。
 */
public class FireStoreSaverWorker extends ListenableWorker
{
    // 正在上传/已上传中的最新文件时间戳，避免重复派发或乱序覆盖
    public static volatile long currentUploadingTimestamp = -1L;

    public FireStoreSaverWorker(Context appContext, WorkerParameters workerParams)
    {
        super(appContext, workerParams);
    }

    @Override
    public ListenableFuture<Result> startWork()
    {
        // WorkManager receives this future immediately and treats the work as running until set()
        // is called; for an upload that happens later, inside a Firestore listener.
        SettableFuture<Result> future = SettableFuture.create();

        try
        {
            Context ctx = getApplicationContext();
            // 0) 没网直接重试
            if(!FireBaseUtils.isLocalNetworkAvailable(ctx))
            {
                JKLogger.LogWarning("SaverAsyncWorker: no network, retry later");
                // retry() hands the job back to WorkManager to reschedule under its backoff
                // policy, and the later guards that return retry behave the same way.
                future.set(Result.retry());
                return future;
            }

            FirebaseUser user = AuthHelper.getValidUser();
            if(user == null)
            {
                JKLogger.LogWarning("SaverAsyncWorker: no valid user");
                // This guard returns failure() rather than retry(), so without a valid user the
                // run is not rescheduled.
                future.set(Result.failure());
                return future;
            }

            // 若正在进行绑定则跳过，防止与 bind 上传竞争
            if(FireBaseUtils.InBind(ctx))
            {
                JKLogger.LogWarning("SaverAsyncWorker: in bind process, skip upload");
                future.set(Result.retry());
                return future;
            }

            // 若处于冲突锁定阶段也跳过
            if(FireBaseUtils.isLockResolved(ctx))
            {
                JKLogger.LogWarning("SaverAsyncWorker: locked due to conflict check");
                future.set(Result.retry());
                return future;
            }

            // 确保缓存目录已初始化
            FireBaseUtils.InitSavePath(ctx);
            File latest = FireBaseUtils.findLatestCacheFileAndCleanupOld();
            if(latest == null)
            {
                JKLogger.Log("SaverAsyncWorker: no latest cache file found");
                future.set(Result.success());
                return future;
            }

            // Example: when idle the field is -1, so a file stamped 500 passes; once some run has
            // claimed 500, a file stamped 500 or lower is reported as success and not retried.
            long ts = FireBaseUtils.parseFileTimestamp(latest);
            // 若文件时间戳不新于当前正在上传的，跳过
            if(ts <= currentUploadingTimestamp)
            {
                JKLogger.Log("SaverAsyncWorker: file older than current uploading timestamp, skip");
                future.set(Result.success());
                return future;
            }

            // 标记正在上传的文件
            synchronized(FireStoreSaverWorker.class)
            {
                currentUploadingTimestamp = ts;
            }

            byte[] data = SafeFileUtils.read(latest);
            if(data == null || data.length == 0)
            {
                JKLogger.LogWarning("SaverAsyncWorker: file is empty, skip");
                finishUpload(); // 清理锁定
                future.set(Result.success());
                return future;
            }

            JKLogger.Log("SaverAsyncWorker: uploading file=" + latest.getName() + " size=" + data.length);
            String base64 = Base64.encodeToString(data, Base64.NO_WRAP);
            Map<String, Object> doc = new HashMap<>();
            doc.put("d", base64);
            doc.put("timestamp", ts); // 保留原有时间戳（不要使用服务器时间）

            // merge() writes only d and timestamp, leaves any other fields of the user document
            // untouched, and creates the document if it is absent.
            FirebaseFirestore.getInstance().collection("users").document(user.getUid()).set(doc, SetOptions.merge()).addOnSuccessListener(aVoid ->
            {
                JKLogger.Log("SaverAsyncWorker: upload success, deleting cache file");
                FireBaseUtils.deleteLatestFile(latest);
                finishUpload();
                future.set(Result.success());
            }).addOnFailureListener(e ->
            {
                JKLogger.LogError("SaverAsyncWorker: upload failed:" + e.toString());
                finishUpload(); // 保留文件以便下次重试
                future.set(Result.retry());
            });
        }
        catch(Exception e)
        {
            JKLogger.LogError("SaverAsyncWorker: exception", e);
            // This also releases a claim taken before the exception, so a failure partway through
            // does not block later uploads.
            finishUpload();
            future.set(Result.retry());
        }
        return future;
    }

    /**
     * Sets the shared claim back to the idle value -1 under the class lock, which lets the next
     * run's timestamp comparison pass again.
     */
    public static void finishUpload()
    {
        synchronized(FireStoreSaverWorker.class)
        {
            currentUploadingTimestamp = -1L;
        }
    }
}
