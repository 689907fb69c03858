/*
 * Checks the cloud save: the newest finished cache file in the signed-in user's save folder goes
 * to Firestore as Base64, stored with the timestamp taken from its name. The upload runs through
 * FireStoreSaver directly, through its five-minute heartbeat and through FireStoreSaverWorker.
 * signIn() points the persistent data path at a temporary folder, binds a Google user and resolves
 * the save path, and it must run before any cache file is written. Static state in FireBaseUtils
 * and FireStoreSaverWorker carries from one call to the next, so the guard test sets and clears it
 * in order. The last tests cover the stored data path, the 30-second gate and SafeFileUtils.
 */
package com.gartanex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import com.gartanex.FireBase.AuthHelper;
import com.gartanex.FireBase.FireBaseUtils;
import com.gartanex.FireBase.FireStoreSaver;
import com.gartanex.FireBase.FireStoreSaverWorker;
import com.gartanex.FireBase.SafeFileUtils;
import com.gartanex.host.UnityHost;
import com.gartanex.Utils.JKSP;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SaveTest extends DeviceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Signs a Google user in, as a finished bind leaves it, and returns the cache folder. */
    private String signIn() {
        FireBaseUtils.InitPersistentDataPath(folder.getRoot().getPath());
        AuthHelper.SignInGoogleToBind();
        UnityHost.settle();
        // StopBind ends the bind that SignInGoogleToBind began; if it were left running, uploads
        // would be refused with "In bind process".
        FireBaseUtils.StopBind(activity);
        FireBaseUtils.InitSavePath(activity);
        return FireBaseUtils.savePath;
    }

    /**
     * The suffix after the cache prefix is the timestamp the uploader reads, so "200" is stored as
     * 200; a "_tmp" suffix marks a file that is never uploaded.
     */
    private static File cache(String dir, String suffix, String data) {
        File file = new File(dir, FireBaseUtils.CACHE_FILE_PREFIX + suffix);
        SafeFileUtils.write(dir, file.getName(), data.getBytes());
        return file;
    }

    /**
     * The document is keyed by the signed-in uid, so signIn must run before this is called.
     */
    private static Map<String, Object> cloudSave() {
        return FirebaseFirestore.getInstance().collection("users").document(AuthHelper.getUid()).get().getResult().getData();
    }

    /**
     * Returns the newest log line that starts with "Save on", or "" if there is none, so each
     * guard check reads the outcome of the call just before it.
     */
    private static String lastSaveLog() {
        return logs("AndroidNative_gartaNex").stream().filter(m -> m.startsWith("Save on")).reduce((a, b) -> b).orElse("");
    }

    @Test
    public void uploadsTheNewestCacheFileAndCleansTheOlder() {
        String dir = signIn();
        // The finished files 100 and 200 compete and 200 is uploaded; afterwards both are deleted,
        // while "300_tmp" is skipped and kept even though 300 is larger.
        File older = cache(dir, "100", "older");
        File newest = cache(dir, "200", "newest");
        File partial = cache(dir, "300_tmp", "partial");
        FireStoreSaver.StartFireStoreSave();
        UnityHost.settle();
        assertEquals("Save onSuccess", lastSaveLog());
        // Field d holds the file's bytes in unwrapped Base64, and timestamp is a long taken from
        // the file name.
        assertEquals(Base64.encodeToString("newest".getBytes(), Base64.NO_WRAP), cloudSave().get("d"));
        assertEquals(200L, cloudSave().get("timestamp"));
        assertFalse(older.exists() || newest.exists());
        assertTrue(partial.exists());
    }

    @Test
    public void heartbeatUploadsEveryFiveMinutes() {
        String dir = signIn();
        // initialize starts the repeating upload; five minutes of looper time fire it once, and
        // the next five minutes pick up the newer file 200.
        FireStoreSaver.initialize();
        cache(dir, "100", "first");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(Base64.encodeToString("first".getBytes(), Base64.NO_WRAP), cloudSave().get("d"));
        cache(dir, "200", "second");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(200L, cloudSave().get("timestamp"));
    }

    @Test
    public void eachGuardRefusesTheUpload() throws Exception {
        // Guards are met one at a time: no user, then after sign-in no file, then an empty file,
        // each failure logged with its reason.
        FireStoreSaver.StartFireStoreSave();
        assertEquals("Save onFailureNo valid user", lastSaveLog());
        String dir = signIn();
        FireStoreSaver.StartFireStoreSave();
        assertEquals("Save onFailureNo latest cache file", lastSaveLog());
        cache(dir, "100", "");
        FireStoreSaver.StartFireStoreSave();
        assertEquals("Save onFailureFile is empty" + FireBaseUtils.CACHE_FILE_PREFIX + "100", lastSaveLog());
        // Marking 100 as in flight makes the same file count as already uploading or older;
        // finishUpload clears that mark before the next guard.
        FireStoreSaverWorker.currentUploadingTimestamp = 100;
        FireStoreSaver.StartFireStoreSave();
        assertEquals("Save onFailureFile already uploading or older " + FireBaseUtils.CACHE_FILE_PREFIX + "100", lastSaveLog());
        FireStoreSaverWorker.finishUpload();
        FireBaseUtils.StartBind(activity);
        FireStoreSaver.StartFireStoreSave();
        assertEquals("Save onFailureIn bind process", lastSaveLog());
        // After lockResolved the reason given changes from the bind to the conflict lock.
        FireBaseUtils.lockResolved(activity);
        FireStoreSaver.StartFireStoreSave();
        assertEquals("Save onFailureLocked due to conflict check", lastSaveLog());
        // With no network info the reason reported is "No network".
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        FireStoreSaver.StartFireStoreSave();
        assertEquals("Save onFailureNo network", lastSaveLog());
    }

    /**
     * Creates the worker through the default factory with Runnable::run as its executor, so its
     * background work runs on the calling thread; settle() then finishes the queued work before
     * the future is read.
     */
    private ListenableWorker.Result runWorker() throws Exception {
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, WorkerFactory.getDefaultWorkerFactory(), null, null);
        ListenableWorker worker = WorkerFactory.getDefaultWorkerFactory().createWorkerWithDefaultFallback(
                activity.getApplicationContext(), FireStoreSaverWorker.class.getName(), parameters);
        java.util.concurrent.Future<ListenableWorker.Result> result = worker.startWork();
        UnityHost.settle();
        return result.get();
    }

    @Test
    public void workerUploadsRetriesOrFails() throws Exception {
        // With no signed-in user the worker fails outright.
        assertEquals(ListenableWorker.Result.failure(), runWorker());
        String dir = signIn();
        FireBaseUtils.persistentDataPath = null; // a later process knows only the stored path
        cache(dir, "100", "from the worker");
        // During a bind the worker asks for a retry; once the bind stops it succeeds and rebuilds
        // savePath from the stored data path alone.
        FireBaseUtils.StartBind(activity);
        assertEquals(ListenableWorker.Result.retry(), runWorker());
        FireBaseUtils.StopBind(activity);
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertEquals(dir, FireBaseUtils.savePath);
        assertEquals(100L, cloudSave().get("timestamp"));
    }

    @Test
    public void onPauseEnqueuesTheUploadWork() throws Exception {
        signIn();
        JKSDK.onPause();
        // onPause queues exactly one unique work named FireStoreUploadWork.
        assertEquals(1, WorkManager.getInstance(activity).getWorkInfosForUniqueWork("FireStoreUploadWork").get().size());
    }

    @Test
    public void persistentDataPathIsKeptAndClearsBindBackups() throws Exception {
        // A file ending in _Base64 in the data folder is removed when the path is set, and the
        // path is kept in JKSP for later processes.
        File backup = folder.newFile("someone_Base64");
        FireBaseUtils.InitPersistentDataPath(folder.getRoot().getPath());
        assertEquals(folder.getRoot().getPath(), JKSP.getString("persistentDataPath"));
        assertFalse(backup.exists());
        // A bind backup that was never written reads as null; a written Base64 string reads back
        // as its decoded bytes.
        assertNull(FireBaseUtils.ReadCacheBindBase64Bytes("uid1"));
        FireBaseUtils.WriteCacheBindBase64("uid1", Base64.encodeToString("saved".getBytes(), Base64.NO_WRAP));
        assertArrayEquals("saved".getBytes(), FireBaseUtils.ReadCacheBindBase64Bytes("uid1"));
        // The expected value pins GetSHA256's output for "abc", so a change to its encoding breaks
        // this line.
        assertEquals("ungWv48BzjpBQUDeXa4iI7ADYaOWF3qctBDkYfIAFa0", FireBaseUtils.GetSHA256("abc"));
    }

    @Test
    public void canExecuteOncePer30Seconds() {
        // The first call passes and records the time, and an immediate second call is refused;
        // moving last_time in girl_run back by 30000 ms opens the gate again.
        assertTrue(FireBaseUtils.CanExecute(activity));
        assertFalse(FireBaseUtils.CanExecute(activity));
        activity.getSharedPreferences("girl_run", Context.MODE_PRIVATE).edit()
                .putLong("last_time", System.currentTimeMillis() - 30000).apply();
        assertTrue(FireBaseUtils.CanExecute(activity));
    }

    @Test
    public void safeFilesWriteReadCopyAndDelete() throws Exception {
        File dir = activity.getFilesDir();
        // write goes through a .tmp file, which must be gone once the write succeeds.
        assertTrue(SafeFileUtils.write(dir.getPath(), "a", "content".getBytes()));
        assertFalse(new File(dir, "a.tmp").exists());
        assertTrue(SafeFileUtils.copyFile(new File(dir, "a"), new File(dir, "b")));
        assertArrayEquals("content".getBytes(), SafeFileUtils.read(new File(dir, "b")));
        // A second delete of the same name returns false; reading a missing file gives null and
        // copying from it returns false.
        assertTrue(SafeFileUtils.delete(activity, "a"));
        assertFalse(SafeFileUtils.delete(activity, "a"));
        assertNull(SafeFileUtils.read(new File(dir, "a")));
        assertFalse(SafeFileUtils.copyFile(new File(dir, "a"), new File(dir, "c")));
    }
}
