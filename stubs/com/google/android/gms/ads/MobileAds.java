// Stand-in for the Google Mobile Ads SDK (an ad network, not rebuilt here): loads answer later on the main
// thread with a stand-in ad, and a shown ad runs showed, impression, (reward), dismissed.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private static RequestConfiguration requestConfiguration;

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Log.i("MobileAds", "Initialized, max rating " + requestConfiguration.maxAdContentRating
                + ", under age of consent tag " + requestConfiguration.tagForUnderAgeOfConsent);
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus()));
    }

}
