/*
 * Static entry points that forward game requests to platform services: lifecycle hooks, ads,
 * billing, analytics, reviews, vibration and network checks. onCreate initializes each service at
 * startup, with AdMob reached through its singleton. The other methods forward to those helpers,
 * most of them posted to the Unity activity's UI thread. Results go back to Unity either as return
 * values or through NoticeUnity, which sends a message to the PlatformManager object.
 */
package com.gartanex;

import android.content.Context;
import android.content.Intent;

import com.gartanex.AD.AdMobHelper;
import com.gartanex.Billing.BillingHelper;
import com.gartanex.FireBase.AuthHelper;
import com.gartanex.FireBase.FireBaseUtils;
import com.gartanex.FireBase.FireStoreSaver;
import com.gartanex.FireBase.GoogleAnalytics;
import com.gartanex.FireBase.GooglePlayHelper;
import com.gartanex.FireBase.RealtimeDatabaseManager;
import com.gartanex.FireBase.RemoteConfigHelper;
import com.gartanex.Utils.AreaData;
import com.gartanex.Utils.JKLogger;
import com.gartanex.Utils.Utils;
import com.unity3d.player.UnityPlayer;

public class JKSDK {

    public static String GetVersion()
    {
        return Utils.getVersion(UnityPlayer.currentActivity);
    }

    /**
     * Runs every helper's initialization in sequence on the calling thread; the ads SDK continues
     * its own initialization on a background thread.
     */
    public static void onCreate(Context ctx) {
        JKLogger.SetLogLevel(false, false, false, false);
        JKLogger.Log("onCreate");
        AreaData.InitArea();
        RealtimeDatabaseManager.initialize();
        RemoteConfigHelper.initialize();
        GoogleAnalytics.initialize(ctx);
        AdMobHelper.getInstance().initializeMobileAdsSdk();
        BillingHelper.getInstance().InitBillingHelper( ctx);
        AuthHelper.onCreate();
        AuthHelper.getDBServerTime();
        GooglePlayHelper.initialize();
    }

    public static Boolean IsOnLine(){
        // Checks the local network through the Unity context, logs the result and returns it as a
        // boxed Boolean.
        boolean result= FireBaseUtils.isLocalNetworkAvailable(UnityPlayer.currentContext);
        JKLogger.Log("当前是否有网络: "+result);
        return result;
    }

    public static void onResume() {
        AuthHelper.ResumeSetOnline();
        JKLogger.Log("onResume");
    }

    public static void onPause() {
        FireStoreSaver.onPause();
        JKLogger.Log("onPause");
    }

    public static void onLowMemory() {
        JKLogger.Log("onLowMemory");
    }

    public static void onStart(Context ctx) {
        JKLogger.Log("onStart");
    }

    public static void onStop(Context ctx) {
        JKLogger.Log("onStop");
    }

    public static void onDestroy(Context ctx) {
        JKLogger.Log("onDestroy");
    }

    public static void onUnityPlayerQuitted(Context ctx) {
        JKLogger.Log("onUnityPlayerQuitted");
    }

    public static void onNewIntent(Intent intent,Context ctx) {
        JKLogger.Log("onNewIntent");
    }

    public static void ShowRewardedVideo()
    {
        // Posted to the UI thread here, and showVideo posts again, so the ad opens one more
        // message-loop pass later.
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            AdMobHelper.getInstance().showVideo();
        });
    }

    static public void launchPurchase(String productId)
    {
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            BillingHelper.getInstance().launchPurchase( productId);
        });
        // This analytics event is logged on the calling thread without waiting for the posted
        // purchase flow to run.
        GoogleAnalytics.logEvent("launchPurchase");
    }

    public static void queryAndHandleUnfinishedPurchases()
    {
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            BillingHelper.getInstance().queryAndHandleUnfinishedPurchases();
        });
    }

    public static String getPrice(String productId)
    {
        // Runs on the calling thread, unlike most entry points here.
        return BillingHelper.getInstance().getOriginalPrice(productId);
    }

    public static void getActiveSubscriptions()
    {
        // The subscribed product IDs are only logged; nothing is sent back to Unity.
        BillingHelper.getInstance().getActiveSubscriptions(productList -> {
            if (!productList.isEmpty()) {
                for (String productId : productList) {
                    JKLogger.Log("✅ 用户订阅了商品: " + productId);
                }
            } else {
                JKLogger.Log("❌ 用户没有订阅");
            }
        });
    }

    public static void Vibrate(int milliseconds)
    {
        Utils.Vibrate(milliseconds,UnityPlayer.currentActivity);
    }

    public static void appReview(){
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            GoogleAnalytics.logEvent("appReview");
            Utils.requestReview(UnityPlayer.currentActivity);
        });
    }

    public static void logEvent(String name){
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            GoogleAnalytics.logEvent(name);
        });
    }

    public static void TraceStart(String levelName){
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            GoogleAnalytics.TraceStart(levelName);
        });
    }

    public static void TraceEnd(){
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            GoogleAnalytics.TraceEnd();
        });
    }

    public static void InBattle(int Level, boolean SkipVersionLimit)
    {
        if (!SkipVersionLimit){
            // The banner appears only when the version limit is not skipped and remote config
            // enables banners for this level.
            if (RemoteConfigHelper.ShowBanner(Level)){
                UnityPlayer.currentActivity.runOnUiThread(() -> AdMobHelper.getInstance().showBanner());
            }

        }

    }
    public static void ExitBattle(int Level, boolean SkipVersionLimit)
    {
        // The same banner check gates the interstitial, so levels without banners never trigger
        // ShowInterstitial from here.
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            if (!SkipVersionLimit) {
                if (RemoteConfigHelper.ShowBanner(Level))
                {
                    // Round counting and cooldown are applied inside AdController, so not every
                    // exit shows an ad.
                    AdMobHelper.getInstance().ShowInterstitial();
                    AdMobHelper.getInstance().hideBanner();
                }
            }
        });
    }
    // 主动给Unity发送通知
    public static void NoticeUnity(String methodName, String message) {
        // UnitySendMessage delivers the message to the GameObject named PlatformManager, and
        // methodName must match a method on one of its scripts.
        UnityPlayer.UnitySendMessage("PlatformManager", methodName, message);
    }
}
