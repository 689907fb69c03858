/*
 * Wraps the Google Mobile Ads SDK for the Unity activity: rewarded video, a bottom banner, a
 * native ad view and, through a shared AdController, end-of-round interstitials. A single lazily
 * created instance holds all ad objects and loading flags. initializeMobileAdsSdk must run first:
 * it configures requests, starts the SDK on a background thread, then preloads one rewarded ad per
 * ad unit on the UI thread. showVideo plays whichever rewarded slot is filled, and its callbacks
 * empty that slot and preload again. Banner and native views are added to the activity's content
 * view and hidden or removed by the matching calls.
 */
package com.gartanex.AD;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.gartanex.FireBase.RemoteConfigHelper;
import com.gartanex.JKSDK;
import com.gartanex.Utils.JKLogger;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.atomic.AtomicBoolean;

public class AdMobHelper {
    /**
     * volatile, so a thread that sees a non-null instance in getInstance's unlocked check also
     * sees it fully constructed.
     */
    private static volatile AdMobHelper instance;
    private final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000001";
    private final String AD_UNIT_ID_EXT = "ca-app-pub-0000000000000000/0000000002";
    private final String AD_UNIT_ID_BANNER = "ca-app-pub-0000000000000000/0000000003";
    private final String AD_UNIT_ID_NATIVE = "ca-app-pub-0000000000000000/0000000004";

    /**
     * Two rewarded slots are filled from different ad units; showVideo prefers this one and falls
     * back to mRewardedAdExt.
     */
    private RewardedAd mRewardedAd;
    private RewardedAd mRewardedAdExt;
    private AdView adView;
    /**
     * Guards initializeMobileAdsSdk so only the first call configures and starts the SDK, even if
     * calls race.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    /**
     * Set while a request for the matching slot is in flight; both load callbacks reset it, so a
     * failed load allows a retry.
     */
    private boolean isLoading = false;
    private boolean isLoadingExt = false;

    /**
     * The native ad and its view are kept so that a new load or closeNativeAd can destroy the old
     * ad and detach the old view.
     */
    private NativeAd currentNativeAd;
    private NativeAdView currentAdView;
    // 复用同一个插屏控制器，保留已加载的广告、局数和冷却时间
    private final AdController adController = new AdController();
    private AdMobHelper() {
        // 懒加载模式，仅首次调用 getInstance() 时创建实例
    }

    /**
     * The unlocked check skips locking once the instance exists, and the second check inside the
     * lock stops two threads that both saw null from creating two instances.
     */
    public static AdMobHelper getInstance() {
        if (instance == null) {
            synchronized (AdMobHelper.class) {
                if (instance == null) {
                    instance = new AdMobHelper();
                }
            }
        }
        return instance;
    }

    public void initializeMobileAdsSdk() {
        // getAndSet returns the previous value, so every call after the first returns here.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }
        // 1️⃣ 在主线程设置广告配置
        RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
                .setMaxAdContentRating("MA") // 允许成人广告
                .setTagForUnderAgeOfConsent(0) // 不标记为未成年用户
                .build();
        // Set before initialize, so the rating and consent settings apply to requests built
        // afterwards.
        MobileAds.setRequestConfiguration(requestConfiguration);
        // 2️⃣ 在子线程初始化 MobileAds SDK
        new Thread(() -> {
            // The completion listener is empty, so preloading is posted as soon as initialize
            // returns, not from that listener.
            MobileAds.initialize(UnityPlayer.currentActivity, initializationStatus -> {});
            // 3️⃣ 切换回主线程预加载广告
            UnityPlayer.currentActivity.runOnUiThread(this::preloadAds);
        }).start();
    }

    /** 预加载广告 */
    private void preloadAds() {
        loadRewardedAd();
        loadRewardedAdExt();
    }

    /** 仅加载广告，不展示 */
    private void loadRewardedAd() {
        // Skips while a request is in flight or an ad is held, so repeated preloadAds calls from
        // showVideo don't stack requests for this slot.
        if (isLoading || mRewardedAd != null) {
            return; // 已经在加载中或已加载，直接返回
        }
        isLoading = true;
        RewardedAd.load(UnityPlayer.currentActivity, AD_UNIT_ID, new AdRequest.Builder().build(),
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull RewardedAd ad) {
                        mRewardedAd = ad;
                        isLoading = false;
                        JKLogger.Log("loadAd RewardedAd OK ");
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                        JKLogger.Log("loadAd RewardedAd failed: " + adError.getMessage());
                        mRewardedAd = null;
                        isLoading = false;
                    }
                });
    }
    private void loadRewardedAdExt() {
        if (isLoadingExt || mRewardedAdExt != null) {
            return; // 已经在加载中或已加载，直接返回
        }
        isLoadingExt = true;
        RewardedAd.load(UnityPlayer.currentActivity, AD_UNIT_ID_EXT, new AdRequest.Builder().build(),
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull RewardedAd adExt) {
                        mRewardedAdExt = adExt;
                        isLoadingExt = false;
                        JKLogger.Log("loadAd RewardedAdExt OK ");
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError adErrorExt) {
                        JKLogger.Log("loadAd RewardedAdExt failed: " + adErrorExt.getMessage());
                        mRewardedAdExt = null;
                        isLoadingExt = false;
                    }
                });
    }

    public void showVideo() {
        Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(() -> {
            // The extension slot plays only when the primary is empty, for example when the
            // primary was just used and its reload has not finished.
            RewardedAd adToShow = (mRewardedAd != null) ? mRewardedAd : mRewardedAdExt;
            if (adToShow == null) {
                // Unity is told there is nothing to show and both slots are requested again; the
                // load guards leave a filled or loading slot untouched.
                JKSDK.NoticeUnity("OnRewardedAdIsNullForJava", "OnRewardedAdIsNull");
                // 立即尝试重新加载广告，防止影响下次广告播放
                preloadAds();
                return;
            }
            // 设置广告回调
            adToShow.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    JKLogger.Log("Ad was dismissed.");
                    // The identity comparison clears only the slot that held this ad, so the other
                    // slot keeps its spare.
                    if (adToShow == mRewardedAd) mRewardedAd = null;
                    if (adToShow == mRewardedAdExt) mRewardedAdExt = null;
                    preloadAds(); // 预加载下一条广告
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    if (adToShow == mRewardedAd) mRewardedAd = null;
                    if (adToShow == mRewardedAdExt) mRewardedAdExt = null;
                    preloadAds(); // 预加载下一条广告
                    JKLogger.Log("Ad failed to show.");
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    JKLogger.Log("Ad showed fullscreen content.");
                }

                @Override
                public void onAdImpression() {
                    JKLogger.Log("Ad recorded an impression.");
                }

                @Override
                public void onAdClicked() {
                    JKLogger.Log("Ad was clicked.");
                }
            });
            // 播放广告
            adToShow.show(activity, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    JKLogger.Log("User earned the reward.");
                    JKSDK.NoticeUnity("OnUserEarnedReward", "onUserEarnedReward");
                    JKSDK.logEvent("rewardAD");
                }
            });
        });
    }

    public void showBanner() {
        Activity activity = UnityPlayer.currentActivity;
        // Only one banner view exists; later calls only make it visible again instead of building
        // and loading a new one.
        if (adView != null) {
            // 已经创建过 banner，直接显示
            adView.setVisibility(View.VISIBLE);
            return;
        }
        adView = new AdView(activity);
        adView.setAdUnitId(AD_UNIT_ID_BANNER);
        adView.setAdSize(getAdaptiveBannerSize(activity));
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // Full width, its own height, pinned to the bottom of the content view.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
        );
        activity.addContentView(adView, params);
    }
    private AdSize getAdaptiveBannerSize(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int widthPixels = displayMetrics.widthPixels;
        float density = displayMetrics.density;
        // Adaptive banners take the width in dp: 1080 pixels at density 3.0 gives 360 dp.
        int widthDp = (int) (widthPixels / density);
        // 适用于所有 Android 版本
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, widthDp);
    }
    public void hideBanner()
    {
        if(adView == null) return;
        // GONE keeps the banner attached, so showBanner can reveal it again without a new request.
        adView.setVisibility(View.GONE);
    }
    public void destroyBanner()
    {
        if(adView == null) return;
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            // The banner is removed, destroyed and cleared on the UI thread, so the next showBanner
            // builds a new one. A second call posted before this ran finds it already cleared.
            if (adView == null) return;
            ((ViewGroup) adView.getParent()).removeView(adView);
            adView.destroy();
            adView = null;
        });
    }

    public void loadAndShowNative() {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(() -> {
            AdLoader.Builder builder = new AdLoader.Builder(activity, AD_UNIT_ID_NATIVE);
            // The callback runs once for each native ad the loader delivers.
            builder.forNativeAd(nativeAd -> {
                // The previous native ad is destroyed before the new one replaces it, so only one
                // is held at a time.
                if (currentNativeAd != null) {
                    currentNativeAd.destroy();
                }
                currentNativeAd = nativeAd;
                showNativeAd(nativeAd); // 展示新广告，并确保旧广告被移除
            });
            AdLoader adLoader = builder.build();
            adLoader.loadAd(new AdRequest.Builder().build());
        });
    }

    private void showNativeAd(NativeAd nativeAd) {
        Activity activity = UnityPlayer.currentActivity;
        // 🚀 先移除旧的 NativeAdView，防止重复显示
        if (currentAdView != null) {
            ViewGroup parent = (ViewGroup) currentAdView.getParent();
            if (parent != null) {
                parent.removeView(currentAdView);
            }
        }

        // 🚀 创建新的 NativeAdView
        int layoutResId = activity.getResources().getIdentifier("native_ad_layout", "layout", activity.getPackageName());
        NativeAdView adView = (NativeAdView) activity.getLayoutInflater().inflate(layoutResId, null);
        adView.setNativeAd(nativeAd);

        // ✅ 直接添加到 Activity 的 `content view`
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        contentView.addView(adView);

        currentAdView = adView;
    }
    public void closeNativeAd() {
        // Detaching the view and destroying the ad both run on the UI thread; nulling both lets
        // the next load start from an empty state.
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            if (currentAdView != null) {
                ViewGroup parent = (ViewGroup) currentAdView.getParent();
                if (parent != null) {
                    parent.removeView(currentAdView);
                }
                currentAdView = null;
            }
            if (currentNativeAd != null) {
                currentNativeAd.destroy();
                currentNativeAd = null;
            }
        });
    }

    public void ShowInterstitial()
    {
        // Remote values are copied into the controller on every call, so a changed remote config
        // takes effect at the next round end.
        adController.interval = RemoteConfigHelper.ShowInterstitial(); //如果是0,内部自动不会播放
        adController.minCooldown = RemoteConfigHelper.adMinCD();
        adController.onGameEnd();
    }
}
