/*
 * Static key-value store over one private SharedPreferences file, opened lazily from the current
 * Unity activity. Every write goes through editPrefs, which takes a fresh editor, applies one
 * lambda to it and saves asynchronously with apply(). Reads go straight to the cached preferences.
 * Getters without a default return 0, 0L, an empty string or false for a missing key.
 */
package com.gartanex.Utils;

import android.app.Activity;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

public class JKSP
{
    public static final String PREF_NAME = "gartanex_shared";

    // 延迟加载单例，线程安全
    private static volatile SharedPreferences sharedPreferences;

    private static SharedPreferences getPrefs() {
        // Double-checked locking on the volatile field opens the file once, even when several
        // threads reach this point together. Later calls skip the lock.
        if (sharedPreferences == null) {
            synchronized (JKSP.class) {
                if (sharedPreferences == null) {
                    // The first read or write must happen after UnityPlayer.currentActivity is
                    // set, because it is dereferenced here.
                    sharedPreferences = UnityPlayer.currentActivity
                            .getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
                }
            }
        }
        return sharedPreferences;
    }

    // 编辑 SharedPreferences 的统一方法
    private static void editPrefs(EditorAction action) {
        // Holding the class lock keeps one thread's edit-and-apply from interleaving with another
        // thread's write.
        synchronized (JKSP.class) {
            SharedPreferences.Editor editor = getPrefs().edit();
            action.apply(editor);
            editor.apply();
        }
    }

    // --- 接口：编辑动作 ---
    private interface EditorAction {
        void apply(SharedPreferences.Editor editor);
    }

    // --- int 操作 ---
    public static void putInt(String key, int value) {
        editPrefs(editor -> editor.putInt(key, value));
    }

    public static int getInt(String key, int defValue) {
        // Reads are not locked. Because apply() updates the in-memory values at once, a read right
        // after a put already sees the new value.
        return getPrefs().getInt(key, defValue);
    }

    public static int getInt(String key) {
        return getInt(key, 0);
    }

    // --- string / long 操作 ---
    public static void putString(String key, String value) {
        editPrefs(editor -> editor.putString(key, value));
    }

    public static void putLong(String key, long value) {
        editPrefs(editor -> editor.putLong(key, value));
    }

    public static long getLong(String key) {
        return getPrefs().getLong(key, 0L);
    }

    public static String getString(String key, String defValue) {
        return getPrefs().getString(key, defValue);
    }

    public static String getString(String key) {
        return getString(key, "");
    }

    // --- boolean 操作 ---
    public static void putBoolean(String key, boolean value) {
        editPrefs(editor -> editor.putBoolean(key, value));
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getPrefs().getBoolean(key, defValue);
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    // --- 删除 key ---
    public static void remove(String key) {
        editPrefs(editor -> editor.remove(key));
    }
}
