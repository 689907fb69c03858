// Stand-in for the Google Mobile Ads SDK (an ad network, not rebuilt here) (see MobileAds).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
