// Stand-in for the Google Mobile Ads SDK (an ad network, not rebuilt here): a banner view that shows
// a solid placeholder of its ad size once its ad has loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest request) {
        FullScreenAd.answerLater(adUnitId, () -> {
            setMinimumHeight((int) (adSize.heightDp * getResources().getDisplayMetrics().density));
            setBackgroundColor(Color.rgb(255, 193, 7));
            Log.i("MobileAds", "Banner loaded: " + adUnitId + " " + adSize.widthDp + "x" + adSize.heightDp + " dp");
        });
    }

    /**
     * Only logs here; the real destroy also frees the banner's resources.
     */
    public void destroy() {
        Log.i("MobileAds", "Banner destroyed: " + adUnitId);
    }
}
