// Stand-in for the Google Mobile Ads SDK (an ad network, not rebuilt here): the view that holds a
// native ad (see MobileAds).
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private NativeAd nativeAd;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeAd nativeAd) {
        // Only keeps the ad; the SDK's view also tracks its clicks and impressions.
        this.nativeAd = nativeAd;
    }
}
