// Stand-in for the Google Mobile Ads SDK (an ad network, not rebuilt here) (see MobileAds).
package com.google.android.gms.ads.nativead;

import android.util.Log;

public class NativeAd {
    private final String adUnitId;

    public NativeAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public void destroy() {
        // Only logs, whereas the SDK's destroy frees the ad.
        Log.i("MobileAds", "Native ad destroyed: " + adUnitId);
    }
}
