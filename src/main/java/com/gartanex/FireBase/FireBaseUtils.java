/*
 * Manages the on-disk layout and a few persisted flags for cloud saving. InitPersistentDataPath
 * records the base directory and deletes leftover "_Base64" bind copies. InitSavePath hashes the
 * current user id into a per-user subdirectory and a file-name prefix.
 * findLatestCacheFileAndCleanupOld then picks the newest "<prefix><timestamp>" file in that
 * directory and deletes older ones; the upload code reads that file and calls deleteLatestFile
 * after a successful write, both deletions under the class lock. A separate SharedPreferences file
 * holds the conflict lock, the bind-in-progress flag and the 30-second rate-limit stamp.
 */
package com.gartanex.FireBase;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Base64;

import com.gartanex.Utils.DeviceIdHelper;
import com.gartanex.Utils.JKLogger;
import com.gartanex.Utils.JKSP;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FireBaseUtils {

    /**
     * Base directory for bind copies and the per-user save directory; null or empty means it is
     * not known yet, and InitSavePath fills it in lazily.
     */
    public static String persistentDataPath;
    /**
     * Set only by InitSavePath; findLatestCacheFileAndCleanupOld builds a File from it, so
     * InitSavePath must run first.
     */
    public static String savePath;

    /**
     * The SHA-256 name of the user id plus "_"; a cache file's name is this prefix followed by the
     * decimal timestamp that parseFileTimestamp reads back.
     */
    public static String CACHE_FILE_PREFIX;
    private static final String CACHE_FILE_BIND_SUFFIX = "_Base64";
    private static final String KEY_LAST_TIME = "last_time";
    private static final long MIN_INTERVAL_MS = 30 * 1000;
    /**
     * Preferences file that holds the Resolved and InBind flags and the last_time stamp used by
     * CanExecute.
     */
    private static final String PREF_NAME = "girl_run";

    /**
     * The path is also stored through JKSP, so a later InitSavePath can recover it when the static
     * field is still empty. Each call then discards every bind copy in that directory.
     */
    public static void InitPersistentDataPath(String path){
        persistentDataPath = path;

        JKSP.putString("persistentDataPath", path);

        ClearAllCacheBindBase64();
    }

    /**
     * Only top-level entries are checked, and nothing happens when the path is unset or the
     * directory cannot be listed. Files ending in "_CheckData" are left in place.
     */
    private static void ClearAllCacheBindBase64(){
        if (persistentDataPath == null ||persistentDataPath.isEmpty()) {
            return;
        }
        File dir = new File(persistentDataPath);
        File[] snapshots = dir.listFiles();

        if (snapshots == null || snapshots.length == 0) {
            return;
        }

        for (File f : snapshots) {
            if (f.getName().endsWith(CACHE_FILE_BIND_SUFFIX)) {
                boolean deleted = f.delete();
                if (deleted) {
                    JKLogger.Log("删除零时的base64备份 成功" + f.getName());
                }else{
                    JKLogger.LogWarning("删除零时的base64备份 失败" + f.getName());
                }
            }
        }
    }

    /**
     * Returns null when no file exists for this uid or the name is a directory; otherwise it
     * returns whatever SafeFileUtils.read gives back.
     */
    public static byte[] ReadCacheBindBase64Bytes(String uid){

        File base64File = new File(persistentDataPath, uid + CACHE_FILE_BIND_SUFFIX);

        if (!base64File.exists() || base64File.isDirectory()) {
            return null;
        }else{
            return SafeFileUtils.read(base64File);
        }
    }

    /**
     * The decoded bytes are stored, not the base64 text, under uid + "_Base64", so the next
     * InitPersistentDataPath removes them. Malformed base64 throws from the decode before anything
     * is written.
     */
    public static void WriteCacheBindBase64(String uid, String base64) {
        byte[] data = GetBase64Data(base64);

        if (SafeFileUtils.write(persistentDataPath, uid + CACHE_FILE_BIND_SUFFIX, data)) {
            JKLogger.LogWarning("读取 服务器base64 数据写入本地缓存成功");
        }
    }

    /**
     * Same decode-and-write as the bind copy, but the "_CheckData" suffix is not removed by
     * ClearAllCacheBindBase64.
     */
    public static void WriteCheckCacheData(String uid, String base64) {
        byte[] data = GetBase64Data(base64);

        if (SafeFileUtils.write(persistentDataPath, uid + "_CheckData", data)) {
            JKLogger.LogWarning("读取 服务器CheckData 数据把需要 验证 的数据写入本地缓存成功");
        }
    }

    /**
     * An anonymous user is keyed by the device UUID written as a decimal string; a signed-in user
     * is keyed by the auth uid. The hash names both the directory ("<hash>C") and the file prefix
     * ("<hash>_").
     */
    public static void InitSavePath(Context context) {

        final String uid = AuthHelper.isAnonymous() ? Long.toString(DeviceIdHelper.getOrCreateUUID(context)) : AuthHelper.getUid();
        final String uid256 = GetSHA256(uid);

        // GetSHA256 returns null only when the runtime has no SHA-256 digest.
        if (uid256 == null) {
            throw new IllegalStateException("SHA256(uid) failed, uid=" + uid);
        }

        // Fallback order: the static field, then the stored preference, then the app's external
        // files directory, then internal storage. getExternalFilesDir returns null when shared
        // storage is unavailable.
        if (persistentDataPath == null || persistentDataPath.isEmpty()) {
            SharedPreferences prefs = context.getSharedPreferences(JKSP.PREF_NAME, Context.MODE_PRIVATE);
            String storedPath = prefs.getString("persistentDataPath", null);

            JKLogger.Log("SharedPreferences 获取目录: " + storedPath);

            persistentDataPath = storedPath;

            if (persistentDataPath == null ||persistentDataPath.isEmpty()) {
                File externalDir = context.getExternalFilesDir(null); // Android/data/<package>/files

                if (externalDir != null) {
                    persistentDataPath = externalDir.getAbsolutePath();
                } else {
                    persistentDataPath = context.getFilesDir().getAbsolutePath();
                }
            }
        }

        // A failed mkdirs is only logged and savePath is still set;
        // findLatestCacheFileAndCleanupOld then finds no directory and returns null.
        File dir = new File(persistentDataPath, uid256 + "C");

        if (!dir.exists()) {
            boolean created = dir.mkdirs();

            if (created) {
                JKLogger.Log("SaverWorker 目录创建成功: " + dir.getAbsolutePath());
            } else {
                JKLogger.LogError("SaverWorker 目录创建失败");
            }
        }

        savePath = dir.getAbsolutePath();

        CACHE_FILE_PREFIX = uid256 + "_";

        JKLogger.Log(
                "SaverWorker setPersistentDataPath: path=" +
                        savePath +
                        " prefix=" +
                        CACHE_FILE_PREFIX);
    }

    /**
     * For prefix "h_", the file "h_1700" yields 1700. Names such as "h_1700_tmp" make parseLong
     * throw, and the method returns -1.
     */
    public static long parseFileTimestamp(File file) {
        try {
            String name = file.getName();
            // 格式：<CACHE_FILE_PREFIX><timestamp>
            return Long.parseLong(name.substring(CACHE_FILE_PREFIX.length()));
        } catch (Exception e) {
            JKLogger.LogError("SaverWorker Failed to parse timestamp | file=" + file.getName(), e);
            return -1;
        }
    }

    /**
     * Takes the same lock as the cleanup loop, so deleting an uploaded file never interleaves with
     * the pruning of older ones.
     */
    public static void deleteLatestFile(File file) {
        synchronized (FireBaseUtils.class) {
            boolean deleted = file.delete();
            if (deleted) {
                JKLogger.Log("Saver Deleted uploaded file=" + file.getName());
            } else {
                JKLogger.LogWarning("Saver Failed to delete uploaded file=" + file.getName());
            }
        }
    }

    /**
     * Example: "h_100", "h_250" and "h_250_tmp" return h_250 and delete h_100. The _tmp file and
     * names without the prefix are ignored in both passes.
     */
    public static File findLatestCacheFileAndCleanupOld() {
        File dir = new File(savePath);
        if (!dir.exists() || !dir.isDirectory()) {
            return null;
        }

        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return null;
        }

        File latestFile = null;
        // Starting at 0 means only a positive timestamp can be selected. An unparseable prefixed
        // name gives -1, which is below any maximum, including 0, so it is deleted.
        long maxTimestamp = 0;

        // 遍历找最新文件
        for (File f : files) {
            if (!f.getName().startsWith(CACHE_FILE_PREFIX) || f.getName().endsWith("_tmp")) {
                continue;
            }

            long ts = parseFileTimestamp(f);
            if (ts > maxTimestamp) {
                maxTimestamp = ts;
                latestFile = f;
            }
        }

        // 清理旧文件
        synchronized (FireBaseUtils.class) {
            for (File f : files) {
                if (!f.getName().startsWith(CACHE_FILE_PREFIX) || f.getName().endsWith("_tmp")) {
                    continue;
                }

                long ts = parseFileTimestamp(f);
                if (ts < maxTimestamp) {
                    boolean deleted = f.delete();
                    if (deleted) {
                        JKLogger.Log("SaverWorker Deleted old cache file=" + f.getName());
                    } else {
                        JKLogger.LogWarning("SaverWorker Failed to delete old cache file=" + f.getName());
                    }
                }
            }
        }

        return latestFile;
    }

    /**
     * A null input is logged as length 0. Android's decoder throws IllegalArgumentException on
     * malformed input.
     */
    public static byte[] GetBase64Data(String base64) {
        JKLogger.Log("解码服务器数据 base64 长度=" + (base64 != null ? base64.length() : 0));

        return Base64.decode(base64, Base64.NO_WRAP);
    }


    /**
     * Reads false when the flag was never written.
     */
    public static boolean isLockResolved(Context context) {
        boolean lockResolved = context
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean("Resolved", false);

        JKLogger.LogWarning("LockResolved:" + lockResolved);
        return lockResolved;
    }

    /**
     * apply() writes to disk later, but the value read by isLockResolved changes at once.
     */
    public static void lockResolved(Context context) {
        JKLogger.LogWarning("lockResolved");
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean("Resolved", true)
                .apply();
    }

    public static void unLockResolved(Context context) {
        JKLogger.LogWarning("unLockResolved");
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean("Resolved", false)
                .apply();
    }

    /**
     * StartBind and StopBind set and clear the InBind flag; while it is true,
     * FireStoreManager.StartFireStoreSave refuses to upload.
     */
    public static void StartBind(Context context) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean("InBind", true)
                .apply();
    }

    public static void StopBind(Context context) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean("InBind", false)
                .apply();
    }

    public static boolean InBind(Context context) {
        boolean inBind = context
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean("InBind", false);

        JKLogger.LogWarning("InBind:" + inBind);
        return inBind;
    }

    /**
     * 30 秒最多调用一次
     */
    public static boolean CanExecute(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // With no stored stamp, lastTime is 0, so the first call passes. After a pass at 1,000,000
        // ms, a call at 1,020,000 gets a gap of 20,000, which is below 30,000, so it returns
        // false.
        long lastTime = prefs.getLong(KEY_LAST_TIME, 0L);
        long now = System.currentTimeMillis();

        if (now - lastTime >= MIN_INTERVAL_MS) {
            // The stamp is moved only when a call passes, so rejected calls do not push the window
            // further out.
            prefs.edit().putLong(KEY_LAST_TIME, now).apply();
            return true;
        }
        return false;
    }

    public static String GetSHA256(String raw) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // A 32-byte digest encodes to 44 characters ending in one '='. After the replacements
            // and the trim, the result is always 43 path-safe characters. A null raw throws from
            // getBytes and is not caught.
            byte[] data = digest.digest(raw.getBytes(StandardCharsets.UTF_8));
            // 替换 '+' 和 '/'，避免出现在路径中
            String path = Base64.encodeToString(data, Base64.NO_WRAP)
                    .replace('+', 'j')
                    .replace('/', 'k');
            // 去掉末尾所有 '='
            return path.replaceAll("=+$", "");
        } catch (NoSuchAlgorithmException e) {
            JKLogger.LogError("SHA-256 computation error", e);
            return null;
        }
    }

    public static boolean isLocalNetworkAvailable() {
        // Depends on Unity having set currentContext.
        return isLocalNetworkAvailable(UnityPlayer.currentContext);
    }

    public static boolean isLocalNetworkAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return false;
        }

        Network network = cm.getActiveNetwork();
        if (network == null) {
            return false;
        }

        NetworkCapabilities cap = cm.getNetworkCapabilities(network);
        if (cap == null) {
            return false;
        }

        // Only the transport type is checked, not whether the network has validated internet
        // access. A network with none of these three transports counts as unavailable.
        return cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
    }
}
