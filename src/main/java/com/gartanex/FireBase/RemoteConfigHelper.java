/*
 * Wraps the Firebase Remote Config singleton. initialize sets a one-hour minimum fetch interval,
 * registers in-app defaults from an XML resource and starts a fetch-and-activate; after that the
 * typed getters return activated remote values where present and defaults otherwise. Fetch,
 * Activate and FetchAndActivate only log the outcome and elapsed milliseconds, with their
 * completion listeners tied to the current Unity activity. The remaining accessors read named
 * parameters that gate banner and interstitial ads and other feature switches.
 */
package com.gartanex.FireBase;

import com.gartanex.Utils.JKLogger;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.unity3d.player.R;
import com.unity3d.player.UnityPlayer;

public class RemoteConfigHelper {
    /**
     * 300000 ms is 300 s, five minutes; it is a fixed local value, not a remote parameter.
     */
    private static final long HANDLER_INTERVAL_MS = 300000L;
    private static volatile RemoteConfigHelper instance = null;

    /**
     * 获取 FirebaseRemoteConfig 实例（单例）
     */
    public static FirebaseRemoteConfig RemoteConfig() {
        // getInstance returns the default app's shared instance, so every call here configures and
        // reads the same object.
        return FirebaseRemoteConfig.getInstance();
    }

    /**
     * 初始化 Remote Config（设置默认值、fetch 间隔等）
     */
    public static void initialize() {
        // 3600 seconds means a fetch within an hour of the last successful one is served from
        // cache instead of the network.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600) // 1 小时内不重复 fetch
                .build();

        // Settings and defaults are applied asynchronously and are not awaited before the fetch
        // starts below.
        RemoteConfig().setConfigSettingsAsync(configSettings);

        // 设置默认参数：来自 res/xml/remote_config_defaults.xml
        RemoteConfig().setDefaultsAsync(R.xml.remote_config_defaults);

        // 立即从 Firebase 拉取远程配置（异步）
        FetchAndActivate();

    }

    /**
     * 手动触发 Fetch（从远程服务器拉取最新配置）
     */
    public static void Fetch() {
        final long startTime = System.currentTimeMillis();
        JKLogger.Log("FirebaseRemoteConfig: 开始 Fetch");
        // fetch only downloads; the getters keep returning the old values until Activate runs.
        RemoteConfig().fetch()
                .addOnCompleteListener(UnityPlayer.currentActivity, task -> {
                    // Measured from the start of this call, so a fetch that begins at 1000 ms and
                    // completes at 1350 ms logs 350ms.
                    long duration = System.currentTimeMillis() - startTime;
                    if (task.isSuccessful()) {
                        JKLogger.Log("FirebaseRemoteConfig: Fetch 成功, 耗时=" + duration + "ms");
                    } else {
                        JKLogger.Log("FirebaseRemoteConfig: Fetch 失败, 耗时=" + duration + "ms");
                    }
                });
    }

    /**
     * 激活 Fetch 到的配置（将远程值应用到本地）
     */
    public static void Activate() {
        final long startTime = System.currentTimeMillis();
        JKLogger.Log("FirebaseRemoteConfig: 开始 Activate");
        RemoteConfig().activate()
                .addOnCompleteListener(UnityPlayer.currentActivity, task -> {
                    long duration = System.currentTimeMillis() - startTime;
                    if (task.isSuccessful()) {
                        // false means there was no newly fetched config to apply, not that
                        // activation failed.
                        boolean updated = task.getResult();
                        JKLogger.Log("FirebaseRemoteConfig: Activate 成功, updated=" + updated + ", 耗时=" + duration + "ms");
                    } else {
                        JKLogger.Log("FirebaseRemoteConfig: Activate 失败, 耗时=" + duration + "ms");
                    }
                });
    }

    /**
     * Fetch + Activate
     */
    public static void FetchAndActivate() {
        final long startTime = System.currentTimeMillis();
        JKLogger.Log("FirebaseRemoteConfig: 开始 FetchAndActivate");
        RemoteConfig().fetchAndActivate()
                .addOnCompleteListener(UnityPlayer.currentActivity, task -> {
                    long duration = System.currentTimeMillis() - startTime;
                    if (task.isSuccessful()) {
                        // Same meaning as in Activate: true only when newly fetched values were
                        // applied in this call.
                        boolean updated = task.getResult();
                        JKLogger.Log("FirebaseRemoteConfig: FetchAndActivate 成功, updated=" + updated + ", 耗时=" + duration + "ms");
                    } else {
                        JKLogger.Log("FirebaseRemoteConfig: FetchAndActivate 失败, 耗时=" + duration + "ms");
                    }
                });
    }

    /**
     * 获取布尔值配置
     *
     * @param key RemoteConfig 参数名
     * @return key 对应的布尔值（默认 false，若未设置默认值）
     */
    public static boolean getBoolean(String key) {
        return RemoteConfig().getBoolean(key);
    }

    /**
     * 获取 double 型配置
     *
     * @param key RemoteConfig 参数名
     * @return key 对应的 double 值（默认 0.0，若未设置默认值）
     */
    public static double getDouble(String key) {
        return RemoteConfig().getDouble(key);
    }

    /**
     * 获取 long 型配置
     *
     * @param key RemoteConfig 参数名
     * @return key 对应的 long 值（默认 0，若未设置默认值）
     */
    public static long getLong(String key) {
        return RemoteConfig().getLong(key);
    }

    /**
     * 获取字符串型配置
     *
     * @param key RemoteConfig 参数名
     * @return key 对应的字符串值（默认为空字符串 ""，若未设置默认值）
     */
    public static String getString(String key) {
        return RemoteConfig().getString(key);
    }

    /*
     * 能否显示Banner广告
     * */
    public static boolean ShowBanner(int lv) {
        // Both conditions must hold: with bannerlv 5, level 3 gives false, and level 5 gives true
        // only if banner is also true; the int level is widened to long for the comparison.
        return lv >= Bannerlv() && getBoolean("banner");
    }

    public static long Bannerlv() {
        return getLong("bannerlv");
    }

    /*
     * 插屏广告间隔
     */
    public static long ShowInterstitial() {
        // Despite the name, returns the adInterval parameter itself, 0 when neither a remote value
        // nor a default exists.
        return getLong("adInterval");
    }


    public static long adMinCD() {
        return getLong("adMinCD");
    }

    public static boolean dbTime() {
        return getBoolean("dbTime");
    }

    public static boolean Kick() {
        return getBoolean("Kick");
    }

    public static long HANDLER_INTERVAL_MS() {
        // Always returns the 300000 constant, independent of fetched config.
        return HANDLER_INTERVAL_MS;
    }
}
