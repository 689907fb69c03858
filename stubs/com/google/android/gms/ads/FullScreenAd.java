// Stand-in for the Google Mobile Ads SDK (an ad network, not rebuilt here): the part shared by
// its full-screen ads (see MobileAds). An ad shows once; a second show fails.
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.rewarded.RewardItem;

public abstract class FullScreenAd {
    private final String adUnitId;
    private FullScreenContentCallback callback = new FullScreenContentCallback() {};
    private boolean shown;

    protected FullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Answers a load later on the main thread, as the network would. */
    protected static void answerLater(String adUnitId, Runnable answer) {
        Log.i("MobileAds", "Loading ad unit " + adUnitId);
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    protected void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        if (shown) {
            callback.onAdFailedToShowFullScreenContent(new AdError("The ad has already been shown."));
            return;
        }
        shown = true;
        Log.i("MobileAds", "Showing ad unit " + adUnitId);
        // Every callback runs at once inside show here; the real SDK calls dismissed only after
        // the user closes the ad.
        callback.onAdShowedFullScreenContent();
        callback.onAdImpression();
        if (rewardListener != null) rewardListener.onUserEarnedReward(new RewardItem());
        callback.onAdDismissedFullScreenContent();
    }
}
