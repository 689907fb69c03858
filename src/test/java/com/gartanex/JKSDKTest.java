/*
 * Drives the JKSDK entry points against the activity that DeviceTest prepares and checks their
 * effects through Unity messages, tagged log lines and Robolectric shadows of system services.
 * Most tests call a JKSDK method, run pending work with UnityHost.settle() or by idling the main
 * looper, then look for an expected string in unity() or logs(tag). The first checks of
 * onCreateStartsEveryService hold before that test calls onCreate itself, so the shared setup has
 * already started the services.
 */
package com.gartanex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Vibrator;

import com.gartanex.Billing.Security;
import com.gartanex.FireBase.FireBaseUtils;
import com.gartanex.FireBase.RealtimeDatabaseManager;
import com.gartanex.host.UnityHost;
import com.gartanex.Utils.AreaData;
import com.gartanex.Utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class JKSDKTest extends DeviceTest {
    @Test
    public void onCreateStartsEveryService() {
        // These checks read what the setup left behind: the database region, the billing setup
        // failure on a device without the Play Store, a server time sent to Unity, the first ad
        // load and the Play Games start.
        assertEquals(activity.getString(com.unity3d.player.R.string.firebase_database_url), AreaData.realtimeDatabase_region);
        assertNotNull(RealtimeDatabaseManager.database);
        assertTrue(unity().contains("OnPurchaseFailed(Billing setup failed: Billing service unavailable on device.)"));
        assertTrue(unity().stream().anyMatch(m -> m.startsWith("SetServerTime(")));
        assertTrue(logs("MobileAds").contains("Loading ad unit ca-app-pub-0000000000000000/0000000002"));
        assertTrue(logs("PlayGames").contains("Play Games SDK initialized"));
        // A bind left unfinished by the last run is cancelled at start.
        FireBaseUtils.StartBind(activity);
        JKSDK.onCreate(activity);
        assertFalse(FireBaseUtils.InBind(activity));
    }

    @Test
    public void lifecycleCallsLog() {
        // Each lifecycle entry point logs its own name under AndroidNative_gartaNex; containsAll
        // ignores both order and any extra lines.
        JKSDK.onStop(activity);
        JKSDK.onLowMemory();
        JKSDK.onNewIntent(new android.content.Intent(), activity);
        JKSDK.onDestroy(activity);
        JKSDK.onUnityPlayerQuitted(activity);
        assertTrue(logs("AndroidNative_gartaNex").containsAll(java.util.List.of("onStop", "onLowMemory", "onNewIntent", "onDestroy", "onUnityPlayerQuitted")));
    }

    @Test
    public void versionComesFromTheManifest() {
        // Both values come from the test manifest; GetVersion needs no context, while
        // getVersionCode reads the package through the activity.
        assertEquals("1.0.0", JKSDK.GetVersion());
        assertEquals(1, Utils.getVersionCode(activity));
    }

    @Test
    public void onlineOnlyWithWifiCellularOrEthernet() {
        // The starting shadow network counts as online.
        assertTrue(JKSDK.IsOnLine());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A network whose only transport is Bluetooth must count as offline even though it is the
        // active one.
        NetworkCapabilities bluetooth = ShadowNetworkCapabilities.newInstance();
        shadowOf(bluetooth).addTransportType(NetworkCapabilities.TRANSPORT_BLUETOOTH);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), bluetooth);
        assertFalse(JKSDK.IsOnLine());
        // With no active network and no network info, IsOnLine must still return false.
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(JKSDK.IsOnLine());
    }

    @Test
    public void noticeUnityReachesPlatformManager() {
        JKSDK.NoticeUnity("OnTest", "hello");
        // Only the newest message is compared, because the setup has already sent others.
        assertEquals("OnTest(hello)", unity().get(unity().size() - 1));
    }

    @Test
    public void vibratesForTheGivenTime() {
        JKSDK.Vibrate(250);
        // The vibrator shadow keeps the last duration it was given, in milliseconds.
        assertEquals(250, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void analyticsEventsAndTraces() {
        JKSDK.logEvent("levelUp");
        JKSDK.TraceStart("level1");
        JKSDK.TraceEnd();
        // settle() runs the queued analytics and trace work before the logs are read.
        UnityHost.settle();
        assertTrue(logs("FirebaseAnalytics").contains("Logging event: levelUp Bundle[{}]"));
        assertTrue(logs("FirebasePerformance").contains("Trace level1 started"));
        // The stop line is matched by pattern because its duration varies from run to run.
        assertTrue(logs("FirebasePerformance").stream().anyMatch(m -> m.matches("Trace level1 stopped after \\d+ ms")));
    }

    @Test
    public void reviewWithoutPlayStoreReportsAnError() {
        // Without the Play Store, the JKSDK review flow reports APP_REVIEW_ERROR to Unity, while
        // Utils.appReview only logs the failure.
        JKSDK.appReview();
        UnityHost.settle();
        assertTrue(unity().contains("OnExecuteEvent(APP_REVIEW_ERROR)"));
        Utils.appReview(activity);
        UnityHost.settle();
        assertTrue(logs("AndroidNative_gartaNex").stream().anyMatch(m -> m.startsWith("There was some problem, log or handle the error code.")));
    }

    @Test
    public void purchasesFailWithoutPlayStore() {
        // "-" is the price returned for a product whose details never loaded.
        assertEquals("-", JKSDK.getPrice("1gold"));
        JKSDK.launchPurchase("1gold");
        JKSDK.queryAndHandleUnfinishedPurchases();
        JKSDK.getActiveSubscriptions();
        // The billing library gives up on the absent store after 30 s.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(40));
        UnityHost.settle();
        // The purchase failure reaches Unity, the subscription query logs that the user has none,
        // and the purchase attempt is still logged to analytics.
        assertTrue(unity().contains("OnPurchaseFailed(Purchase failed: product not found)"));
        assertTrue(logs("AndroidNative_gartaNex").contains("❌ 用户没有订阅"));
        assertTrue(logs("FirebaseAnalytics").contains("Logging event: launchPurchase Bundle[{}]"));
    }

    @Test
    public void securityRefusesWhatTheAppsKeyDidNotSign() throws Exception {
        // A freshly generated RSA key is not the app's key, so a valid signature made with it must
        // still be refused.
        java.security.KeyPair other = java.security.KeyPairGenerator.getInstance("RSA").generateKeyPair();
        java.security.Signature signer = java.security.Signature.getInstance("SHA1withRSA");
        signer.initSign(other.getPrivate());
        String json = "{\"productId\":\"1gold\",\"purchaseState\":0}";
        signer.update(json.getBytes());
        String signature = android.util.Base64.encodeToString(signer.sign(), android.util.Base64.NO_WRAP);
        assertFalse(Security.verifyPurchase(json, signature));
        // An empty signature is refused as well.
        assertFalse(Security.verifyPurchase(json, ""));
    }

    @Test
    public void textHelpers() {
        // The expected value pins getSHA256Base62's output for "abc", so any change to its hashing
        // or encoding breaks this line.
        assertEquals("iDUK5mbjE0q8kxKur8d0acwb3mlMY7nzH5i6WpR5bav", Utils.getSHA256Base62("abc"));
        Utils.Clipboard("copied text", activity);
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Clipboard must both set the primary clip and show a toast.
        assertEquals("copied text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Text Copied", ShadowToast.getTextOfLatestToast());
    }

}
