/*
 * Drives the ad flows through JKSDK's Unity-facing calls on the device that DeviceTest starts. The
 * tests check what the ad code logs, what it sends to Unity, and which views sit under the
 * activity's content frame. Every call is followed by UnityHost.settle, so callbacks posted to the
 * main looper have run before an assertion. Private state of AdMobHelper and its controller is
 * reached through DeviceTest.field, either to empty the rewarded slots or to move the last show
 * time back.
 */
package com.gartanex;

import android.view.View;
import android.view.ViewGroup;

import com.gartanex.AD.AdMobHelper;
import com.gartanex.host.UnityHost;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAdView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AdsTest extends DeviceTest {
    /**
     * Matched exactly against MobileAds log lines, so counting matches counts interstitial shows.
     */
    private static final String INTERSTITIAL_SHOWN = "Showing ad unit ca-app-pub-0000000000000000/0000000005";

    @Test
    public void rewardedVideoRewardsAndRefillsItsSlot() {
        JKSDK.ShowRewardedVideo();
        UnityHost.settle();
        assertTrue(unity().contains("OnUserEarnedReward(onUserEarnedReward)"));
        assertTrue(logs("FirebaseAnalytics").contains("Logging event: rewardAD Bundle[{}]"));
        // After one show, exactly two Loading lines for the unit ending /0000000001 are expected.
        assertEquals(2, logs("MobileAds").stream().filter(m -> m.endsWith("/0000000001") && m.startsWith("Loading")).count());
    }

    @Test
    public void rewardedVideoWithBothSlotsEmptyTellsUnityAndReloads() throws Exception {
        AdMobHelper ads = AdMobHelper.getInstance();
        // With both slots emptied by reflection, the show finds no ad. The two lines for the unit
        // ending /0000000002 and the later successful show confirm that a reload followed.
        field(AdMobHelper.class, "mRewardedAd").set(ads, null);
        field(AdMobHelper.class, "mRewardedAdExt").set(ads, null);
        JKSDK.ShowRewardedVideo();
        UnityHost.settle();
        assertTrue(unity().contains("OnRewardedAdIsNullForJava(OnRewardedAdIsNull)"));
        assertEquals(2, logs("MobileAds").stream().filter(m -> m.endsWith("/0000000002")).count());
        JKSDK.ShowRewardedVideo();
        UnityHost.settle();
        assertTrue(unity().contains("OnUserEarnedReward(onUserEarnedReward)"));
    }

    @Test
    public void bannerShowsOnlyFromTheRemoteLevelAndUnlessSkipped() {
        // Level 2 is below the remote banner level of 3, which FirebaseHelpersTest checks, and the
        // level 5 call passes true, so neither may add a banner; level 3 with false does.
        JKSDK.InBattle(2, false);
        JKSDK.InBattle(5, true);
        UnityHost.settle();
        assertNull(banner());
        JKSDK.InBattle(3, false);
        UnityHost.settle();
        assertEquals(View.VISIBLE, banner().getVisibility());
        AdMobHelper.getInstance().destroyBanner();
        UnityHost.settle();
        assertTrue(logs("MobileAds").contains("Banner destroyed: ca-app-pub-0000000000000000/0000000003"));
    }

    @Test
    public void interstitialEveryThirdGameAndNotWithinTheCooldown() throws Exception {
        JKSDK.InBattle(5, false);
        exitBattles(1); // loads the interstitial; no game is counted before it has loaded
        exitBattles(2);
        // With the remote interval of 3, two counted games are not enough for a show.
        assertEquals(0, logs("MobileAds").stream().filter(INTERSTITIAL_SHOWN::equals).count());
        exitBattles(1);
        assertEquals(1, logs("MobileAds").stream().filter(INTERSTITIAL_SHOWN::equals).count());
        // The interstitial hides the banner rather than removing it, since banner() still finds
        // the view.
        assertEquals(View.GONE, banner().getVisibility());
        exitBattles(4); // one reload, then the 6th game falls within the 2 minute cooldown
        assertEquals(1, logs("MobileAds").stream().filter(INTERSTITIAL_SHOWN::equals).count());
        // Two minutes pass since the last show.
        Object controller = field(AdMobHelper.class, "adController").get(AdMobHelper.getInstance());
        java.lang.reflect.Field lastAdTime = field(controller.getClass(), "lastAdTime");
        // Moving lastAdTime back by 120000 ms, the adMinCD default, puts the last show at least
        // one cooldown ago, so the next third game shows again.
        lastAdTime.setLong(controller, lastAdTime.getLong(controller) - 120000);
        exitBattles(3);
        assertEquals(2, logs("MobileAds").stream().filter(INTERSTITIAL_SHOWN::equals).count());
    }

    @Test
    public void nativeAdIsAddedAndRemoved() {
        AdMobHelper.getInstance().loadAndShowNative();
        UnityHost.settle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The native ad is expected to be the last child added to the content frame.
        View ad = content.getChildAt(content.getChildCount() - 1);
        assertTrue(ad instanceof NativeAdView);
        AdMobHelper.getInstance().closeNativeAd();
        UnityHost.settle();
        // A null parent shows the view was detached, not merely hidden.
        assertNull(ad.getParent());
    }

    private void exitBattles(int games) {
        for (int i = 0; i < games; i++) {
            // Each exit is settled before the next one, so load callbacks land between games.
            JKSDK.ExitBattle(5, false);
            UnityHost.settle();
        }
    }

    private AdView banner() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            // Only the first AdView is returned; null means no banner was ever added.
            if (content.getChildAt(i) instanceof AdView) return (AdView) content.getChildAt(i);
        }
        return null;
    }
}
