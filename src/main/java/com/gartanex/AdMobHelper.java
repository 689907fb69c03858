/*
 * Drives Google Mobile Ads on behalf of the Unity player through one shared instance whose fields
 * hold every loaded ad and view. Consent gathering gates SDK initialization, and initialization
 * starts the first primary rewarded load. Rewarded ads use two slots: showVideo starts loads for
 * both and shows the primary slot if it is loaded, otherwise the Ext slot. Dismissing a rewarded
 * ad clears its slot and reloads it, and each earned reward is reported to Unity. Banner and
 * native views are added to the current activity's content view, and most work is posted to the UI
 * thread.
 */
package com.gartanex;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.atomic.AtomicBoolean;

public class AdMobHelper {
    /**
     * Volatile is needed for the double-checked locking in getInstance, so another thread never
     * sees a reference to a partly constructed object.
     */
    private static volatile AdMobHelper instance = null;
    /**
     * Both the consent callback and the direct check in initializeMobileAdsSdk can reach
     * _initializeMobileAdsSdk, and this flag lets only the first of them proceed.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    private final String AD_UNIT_ID = "YOUR_REWARDED_AD_UNIT_ID";
    private final String AD_UNIT_ID_Ext = "YOUR_REWARDED_EXT_AD_UNIT_ID";
    private final String AD_UNIT_ID_Banner = "YOUR_BANNER_AD_UNIT_ID";
    private final String AD_UNIT_ID_Interstitial = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    private final String AD_UNIT_ID_Native = "YOUR_NATIVE_AD_UNIT_ID";

    /**
     * Banner created on the first showBanner call and kept afterwards so later calls only toggle
     * its visibility.
     */
    private AdView adView;
    LinearLayout adContainer;
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;

    /**
     * Primary rewarded ad. It is null until a load succeeds, and set back to null after a
     * dismissal or a failed show, so a null value means the slot must be loaded.
     */
    private RewardedAd mRewardedAd;
    private RewardedAd mRewardedAdExt;
    /**
     * True only while a primary load request is in flight. It is set before the request and
     * cleared in both load callbacks, which blocks duplicate requests.
     */
    boolean isLoading;
    boolean isLoadingExt;
    /**
     * Set only by a successful interstitial load and cleared when the ad is dismissed or fails to
     * show.
     */
    private InterstitialAd mInterstitialAd;
    boolean isLoadingInterstitial;

    private AdMobHelper() {
    }

    /**
     * The unsynchronized outer check skips locking once the instance exists, and the inner check
     * stops two threads that both saw null from each creating an instance.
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

    /**
     * Consent is requested, and its callback initializes the SDK if ads may be requested. The
     * direct check after the call covers consent already held from an earlier session, so ads can
     * start before the callback runs. The isMobileAdsInitializeCalled flag keeps a second
     * initialization from happening when both paths succeed.
     */
    public void initializeMobileAdsSdk() {
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(UnityPlayer.currentActivity.getApplicationContext());
        googleMobileAdsConsentManager.gatherConsent(
                UnityPlayer.currentActivity,
                error -> {
                    if (error != null) {
                        // Consent not obtained in current session.
                        JKLog.d(String.format("%s: %s", error.getErrorCode(), error.getMessage()));
                    }

                    if (googleMobileAdsConsentManager.canRequestAds()) {
                        _initializeMobileAdsSdk();
                    }

                    if (googleMobileAdsConsentManager.isPrivacyOptionsRequired()) {
                        JKLog.d("isPrivacyOptionsRequired");
                    }
                }
        );

        if (googleMobileAdsConsentManager.canRequestAds()) {
            _initializeMobileAdsSdk();
        }
    }

    private void _initializeMobileAdsSdk() {
        // getAndSet returns the previous value, so only the first caller sees false and continues,
        // and every later call returns here.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        // The request configuration is set before initialization so it applies to every later
        // request: content is capped at the MA rating and requests are not tagged as under the age
        // of consent.
        MobileAds.setRequestConfiguration(
                MobileAds.getRequestConfiguration()
                        .toBuilder()
                        .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_MA)
                        .setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE)
                        .build()
        );

        // MobileAds.initialize is run off the calling thread. The first rewarded load is posted to
        // the UI thread right after initialize returns, without waiting for its empty completion
        // callback, so the loading flags are only changed there.
        Thread thread = new Thread(() -> {
            MobileAds.initialize(UnityPlayer.currentActivity, initializationStatus -> {
            });
            UnityPlayer.currentActivity.runOnUiThread(this::loadRewardedAd);
        });

        thread.start();
    }
    /**
     * Returns early while a request is in flight or an ad is already held, so at most one primary
     * rewarded ad exists or is pending at a time.
     */
    private void loadRewardedAd() {
        if (isLoading) {
            return;
        }

        if(mRewardedAd != null) {
            return;
        }
        isLoading = true;
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(UnityPlayer.currentActivity, AD_UNIT_ID, adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                mRewardedAd = null;
                isLoading = false;
            }

            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                mRewardedAd = rewardedAd;
                isLoading = false;
            }
        });
    }

    /**
     * Returns silently when no primary ad is loaded. The callback is installed before showing. A
     * failed show clears the slot without reloading it, and only a dismissal triggers
     * loadRewardedAd again.
     */
    public void showRewardedVideo() {
        if(mRewardedAd == null) { return; }
        mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                // Called when ad is shown.
                GoogleAnalytics.logEvent("ShowAD");
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when ad fails to show.
                mRewardedAd = null;
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                mRewardedAd = null;
                loadRewardedAd();
            }
        });

        final Activity activityContext = UnityPlayer.currentActivity;
        activityContext.runOnUiThread(new Runnable() {
            public void run() {
                // On reward, the event is logged and the OnUserEarnedReward method of the Unity
                // object named PlatformManager is called.
                mRewardedAd.show(activityContext, (rewardItem)-> {
                    // Handle the reward.
                    GoogleAnalytics.logEvent("ADReward");
                    UnityPlayer.UnitySendMessage("PlatformManager", "OnUserEarnedReward", "onUserEarnedReward");
                });
            }
        });
    }

    /**
     * Same guarded load as loadRewardedAd, but for the Ext unit, with its own field and flag, so
     * both slots can load at the same time.
     */
    private void loadRewardedAdExt() {
        if (isLoadingExt) {
            return;
        }

        if(mRewardedAdExt != null) {
            return;
        }
        isLoadingExt = true;

        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(UnityPlayer.currentActivity, AD_UNIT_ID_Ext, adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                mRewardedAdExt = null;
                isLoadingExt = false;
            }

            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                mRewardedAdExt = rewardedAd;
                isLoadingExt = false;
            }
        });
    }

    /**
     * Mirrors showRewardedVideo for the Ext slot. The reward message sent to Unity is identical to
     * the primary one, so Unity cannot tell which slot paid the reward.
     */
    public void showRewardedVideoExt() {
        if(mRewardedAdExt == null) { return; }
        mRewardedAdExt.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                GoogleAnalytics.logEvent("ShowADExt");
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when ad fails to show.
                mRewardedAdExt = null;
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                mRewardedAdExt = null;
                loadRewardedAdExt();
            }
        });

        final Activity activityContext = UnityPlayer.currentActivity;
        activityContext.runOnUiThread(new Runnable() {
            public void run() {
                mRewardedAdExt.show(activityContext, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        // Handle the reward.
                        GoogleAnalytics.logEvent("ADReward");
                        UnityPlayer.UnitySendMessage("PlatformManager", "OnUserEarnedReward", "onUserEarnedReward");
                    }
                });
            }
        });
    }

    public void showVideo() {
        // Unity calls this from its player thread; the loads and their flags run on the UI thread.
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            // This check sees the state before this call's loads begin. Loads complete
            // asynchronously, so a slot that was empty here stays empty for the rest of this call.
            if(mRewardedAdExt == null && mRewardedAd == null) {
                UnityPlayer.UnitySendMessage("PlatformManager", "OnRewardedAdIsNull", "OnRewardedAdIsNull");
            }
            // Both loads return at once if their slot is already held or loading. For example, if
            // the primary ad is loaded and Ext is null, only an Ext load starts and the primary ad
            // is then shown. If both are null, Unity gets OnRewardedAdIsNull, both loads start,
            // and nothing is shown.
            loadRewardedAdExt();
            loadRewardedAd();
            if(mRewardedAd != null) {
                showRewardedVideo();
            } else if(mRewardedAdExt != null) {
                showRewardedVideoExt();
            }
        });
    }

    public void loadInterstitialAd() {
        // Unity calls this from its player thread; the load and its flags run on the UI thread.
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            // Returns early while a request is in flight or an ad is already held. After a
            // dismissal or a failed show the slot is only cleared, so the caller must call this
            // method again to get another interstitial.
            if(isLoadingInterstitial) {
                return;
            }

            if(mInterstitialAd != null) {
                return;
            }

            isLoadingInterstitial = true;
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(UnityPlayer.currentActivity, AD_UNIT_ID_Interstitial, adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    // The mInterstitialAd reference will be null until an ad is loaded.
                    mInterstitialAd = interstitialAd;
                    isLoadingInterstitial = false;

                    // The full-screen callback is attached as soon as the ad loads, so it is in
                    // place before any ShowInterstitial call.
                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                        @Override
                        public void onAdClicked() {
                            // Called when a click is recorded for an ad.
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Called when ad is dismissed.
                            mInterstitialAd = null;
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // Called when ad fails to show.
                            mInterstitialAd = null;
                        }

                        @Override
                        public void onAdImpression() {
                            // Called when an impression is recorded for an ad.
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when ad is shown.
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // Handle the error
                    mInterstitialAd = null;
                    isLoadingInterstitial = false;
                }
            });
        });
    }

    /**
     * The null check runs on the calling thread, and the call does nothing when no interstitial is
     * loaded.
     */
    public void ShowInterstitial() {
        if (mInterstitialAd == null) {
            return;
        }

        UnityPlayer.currentActivity.runOnUiThread(() -> {
            mInterstitialAd.show(UnityPlayer.currentActivity);
        });
    }

    /**
     * An existing banner is only made visible again without a new ad request. Otherwise a banner
     * is created on the UI thread, loaded, and added full width at the bottom of the content view.
     */
    public void showBanner() {
        if (adView != null) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adView.setVisibility(View.VISIBLE);
                }
            });
        } else {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If an earlier posted creation already ran, its view is removed and destroyed
                    // before a new one replaces it.
                    if(adView != null) {
                        ((ViewGroup) adView.getParent()).removeView(adView);
                        adView.destroy();
                    }
                    adView = new AdView(UnityPlayer.currentActivity);
                    adView.setAdUnitId(AD_UNIT_ID_Banner);
                    // The adaptive size must be set before loadAd, because the request is made for
                    // that size.
                    adView.setAdSize(getAdaptiveBannerSize());
                    // Create an ad request.
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            Gravity.BOTTOM
                    );
                    UnityPlayer.currentActivity.addContentView(adView, layoutParams);
                }
            });
        }
    }

    /**
     * The anchored adaptive size API takes a width in density-independent pixels, so the screen's
     * pixel width is divided by the density. For example, 1080 pixels at density 2.75 gives 392.7,
     * which the cast truncates to 392.
     */
    private AdSize getAdaptiveBannerSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float density = displayMetrics.density;
        int adWidth = (int) (displayMetrics.widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(UnityPlayer.currentActivity, adWidth);
    }

    /**
     * The banner is only hidden: it stays attached and keeps its ad, so showBanner can reveal it
     * again. The call does nothing before the first showBanner.
     */
    public void hideBanner() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The most recently received native ad and the view that displays it. Both are replaced on
     * every new native load.
     */
    private NativeAd currentNativeAd;
    private NativeAdView currentAdView;

    /**
     * Each call builds a new loader and requests one native ad. When the ad arrives, the previous
     * NativeAd is destroyed before the new one is stored and displayed.
     */
    public void LoadAndShow() {
        final Activity activityContext = UnityPlayer.currentActivity;
        activityContext.runOnUiThread(() -> {
            AdLoader adLoader = new AdLoader.Builder(activityContext, AD_UNIT_ID_Native)
                    .forNativeAd(nativeAd -> {
                        if (currentNativeAd != null) {
                            currentNativeAd.destroy();
                        }
                        currentNativeAd = nativeAd;
                        showNativeAd(nativeAd);
                    })
                    .build();
            adLoader.loadAd(new AdRequest.Builder().build());
        });
    }

    private void showNativeAd(NativeAd nativeAd) {
        // Inflate the native ad layout
        final Activity activityContext = UnityPlayer.currentActivity;
        // The layout and view ids are looked up by name in the host app's package at run time.
        // These resources must exist there, because a missing one yields id 0 and the inflate or
        // findViewById that follows fails.
        int nativeAdLayoutId = activityContext.getResources().getIdentifier("native_ad_layout", "layout", activityContext.getPackageName());
        NativeAdView adView = (NativeAdView) activityContext.getLayoutInflater().inflate(nativeAdLayoutId, null);

        // Set headline
        int adHeadlineId = activityContext.getResources().getIdentifier("ad_headline", "id", activityContext.getPackageName());
        TextView headlineView = adView.findViewById(adHeadlineId);
        headlineView.setText(nativeAd.getHeadline());
        adView.setHeadlineView(headlineView);

        // Set image
        int adImageId = activityContext.getResources().getIdentifier("ad_image", "id", activityContext.getPackageName());
        ImageView imageView = adView.findViewById(adImageId);
        // The image view is filled and registered only when the ad supplies at least one image,
        // and in that case the first image is used.
        if (!nativeAd.getImages().isEmpty()) {
            imageView.setImageDrawable(nativeAd.getImages().get(0).getDrawable());
            adView.setImageView(imageView);
        }

        // Set call-to-action button
        int adCallToActionId = activityContext.getResources().getIdentifier("ad_call_to_action", "id", activityContext.getPackageName());
        Button callToActionView = adView.findViewById(adCallToActionId);
        callToActionView.setText(nativeAd.getCallToAction());
        adView.setCallToActionView(callToActionView);

        // Set the ad view ad
        adView.setNativeAd(nativeAd);

        // Add the ad view to the container, in place of the previous one
        ViewGroup container = activityContext.findViewById(android.R.id.content);
        // The previous native view is removed first, so at most one native view from this class
        // sits in the content view. The new view is added with default layout parameters.
        if (currentAdView != null) {
            container.removeView(currentAdView);
        }
        container.addView(adView);

        currentAdView = adView;
    }

    /**
     * Only the view is detached. The NativeAd in currentNativeAd is kept until the next
     * LoadAndShow destroys it, and the call does nothing when no native view is showing.
     */
    public void CloseAd() {
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            if (currentAdView != null) {
                // Detach the native ad view from its parent.
                ViewGroup parent = (ViewGroup) currentAdView.getParent();
                if (parent != null) {
                    parent.removeView(currentAdView);
                }

                currentAdView = null;
            }
        });
    }
}
