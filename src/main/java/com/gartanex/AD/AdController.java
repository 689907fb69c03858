/*
 * Decides when an interstitial ad is shown at the end of a game round, and keeps one interstitial
 * loaded for that purpose. Each onGameEnd call first starts a load if no ad is held or loading. It
 * then counts the round and asks shouldShowAd, which combines an every-Nth-round rule with a
 * minimum time since the last show. The loaded ad, the loading flag, the round count and the last
 * show time are shared by these methods and the SDK callbacks. Those callbacks drop the ad once it
 * is dismissed or fails to show, so a later round loads a fresh one.
 */
package com.gartanex.AD;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.unity3d.player.UnityPlayer;

public class AdController {
    /**
     * Only rounds that end while an ad is already loaded are counted, because onGameEnd returns
     * before the increment otherwise.
     */
    private int playCount = 0; // ✅ 记录游戏结束时已经播放的局数
    /**
     * A value of -1 means no ad has been shown yet; shouldShowAd treats any value at or below zero
     * as no cooldown.
     */
    private long lastAdTime = -1; // ✅ 记录上次广告展示的时间戳
    private InterstitialAd mInterstitialAd;
    private final String AD_UNIT_ID_Interstitial = "ca-app-pub-0000000000000000/0000000005";
    public long interval = 3; //服务器下发的
    public long minCooldown = 120000; //服务器下发的 //2分钟 //1分钟：60000毫秒  30秒：30000毫秒
    boolean isLoadingInterstitial;
    public void onGameEnd() {
        //🔥游戏结束时，立刻准备新广告！
        loadInterstitialAd();
        if (mInterstitialAd == null) {
            return; // 广告未加载，不操作
        }
        playCount++; // 玩家完成了一局游戏
        if (shouldShowAd()) {
            showAd();
        }
    }
    private boolean shouldShowAd() {
        if(interval==0)
            return false;
        // 控制广告的插屏频率
        if (playCount % interval != 0) {
            return false; // 不是第 N 个回合，不展示广告
        }

        // 检查广告冷却时间
        long currentTime = System.currentTimeMillis();
        // With minCooldown 120000, an ad shown at time T blocks another until T plus 120000 ms,
        // even on a matching round.
        return lastAdTime <= 0 || (currentTime - lastAdTime >= minCooldown);
    }
    private void showAd() {
        lastAdTime = System.currentTimeMillis(); // 更新广告展示时间
        if (mInterstitialAd == null) {
            return; // 广告未加载完成时，不展示广告
        }
        // show is posted to the current Unity activity's UI thread.
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            mInterstitialAd.show(UnityPlayer.currentActivity);
        });
    }



    public void loadInterstitialAd() {
        // The flag stops a second request while one is in flight, and both load callbacks clear
        // it.
        if (isLoadingInterstitial || mInterstitialAd != null) {
            return; // 如果广告已经加载，直接返回，避免重复加载
        }
        isLoadingInterstitial = true;
        InterstitialAd.load(UnityPlayer.currentActivity, AD_UNIT_ID_Interstitial, new AdRequest.Builder().build(),
            new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    mInterstitialAd = interstitialAd;
                    isLoadingInterstitial = false;
                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Clearing the reference lets the next loadInterstitialAd call request
                            // a new ad, because it skips loading while one is held.
                            mInterstitialAd = null; // 释放广告对象
                        }
                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            mInterstitialAd = null; // 释放广告对象
                        }
                        @Override
                        public void onAdShowedFullScreenContent() {
                        }

                        @Override
                        public void onAdClicked() {
                        }
                        @Override
                        public void onAdImpression() {
                        }
                    });
                }
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // A failed load leaves no ad and clears the flag, so the next onGameEnd
                    // retries.
                    mInterstitialAd = null;
                    isLoadingInterstitial = false;
                }
            });
    }
}
