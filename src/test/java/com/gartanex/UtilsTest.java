/*
 * Covers the small utilities: JKSP preferences and the device UUID, three id generators, the log
 * switches of JKLogger and JKLog, the JKUnityBridge callback queue and JSON helpers, and the older
 * BillingHelper and GoogleAnalytics entry points. JKLogger and JKUnityBridge are each called both
 * by simple name, from com.gartanex, and by full com.gartanex.Utils name, and the two JKLogger
 * copies log under different tags. Most checks read back either a value or the Robolectric log for
 * a tag, so ShadowLog is cleared before exact lists are compared.
 */
package com.gartanex;

import android.util.Log;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.gartanex.host.UnityHost;
import com.gartanex.Utils.DeviceIdHelper;
import com.gartanex.Utils.JKSP;
import com.gartanex.Utils.ShortIdGenerator;
import com.gartanex.Utils.SimpleSnowflake;
import com.gartanex.Utils.SnowflakeIdWorker;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class UtilsTest extends DeviceTest {
    @Test
    public void preferencesPersistAndAreRemoved() {
        JKSP.putInt("i", 7);
        JKSP.putLong("l", 8L);
        JKSP.putString("s", "text");
        JKSP.putBoolean("b", true);
        assertEquals(7, JKSP.getInt("i"));
        assertEquals(8L, JKSP.getLong("l"));
        // The preferences file gartanex_shared is read directly to show that JKSP really persisted
        // the value.
        assertEquals("text", activity.getSharedPreferences("gartanex_shared", 0).getString("s", null));
        assertTrue(JKSP.getBoolean("b"));
        JKSP.remove("s");
        // A removed string reads back as an empty string, not null.
        assertEquals("", JKSP.getString("s"));
        // The UUID is created once and returned unchanged on later calls.
        assertEquals(DeviceIdHelper.getOrCreateUUID(activity), DeviceIdHelper.getOrCreateUUID(activity));
    }

    @Test
    public void idsRiseAndDoNotRepeat() {
        // before is the current time cut down to the whole second, for example 1234567 ms gives
        // 1234000, so the first short id must fall between 1234000 and 1235999.
        long before = System.currentTimeMillis() / 1000 * 1000;
        long shortId = ShortIdGenerator.nextId();
        assertTrue(shortId >= before && shortId < before + 2000);
        // main is called only to show that it runs without throwing.
        ShortIdGenerator.main(new String[0]);
        SimpleSnowflake simple = new SimpleSnowflake();
        SnowflakeIdWorker worker = new SnowflakeIdWorker(1023);
        long lastSimple = 0, lastWorker = 0, lastShort = shortId;
        for (int i = 0; i < 10000; i++) { // more than one millisecond's 4096 sequence numbers
            long s = simple.nextId(), w = worker.nextId(), sh = ShortIdGenerator.nextId();
            assertTrue(s > lastSimple && w > lastWorker && sh > lastShort);
            lastShort = sh;
            // Bits 12 to 21 of each worker id hold the worker number, here 1023, the largest the
            // constructor accepts; 1024 and -1 are refused below.
            assertEquals(1023, (w >> 12) & 1023);
            lastSimple = s;
            lastWorker = w;
        }
        assertThrows(IllegalArgumentException.class, () -> new SnowflakeIdWorker(1024));
        assertThrows(IllegalArgumentException.class, () -> new SnowflakeIdWorker(-1));
    }

    private static List<String> logged(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.type + " " + l.msg).collect(Collectors.toList());
    }

    @Test
    public void loggersFollowTheirSwitches() {
        ShadowLog.clear();
        // With the info switch off only the warning appears, at WARN; LogError goes out as a wtf
        // line, which Robolectric records at ASSERT level.
        com.gartanex.Utils.JKLogger.SetLogLevel(false, true, true, false);
        com.gartanex.Utils.JKLogger.Log("info off");
        com.gartanex.Utils.JKLogger.LogWarning("warning");
        com.gartanex.Utils.JKLogger.SetLogLevel(true, true, true, true);
        com.gartanex.Utils.JKLogger.LogError("error as wtf");
        // A 1001-character message is preceded by a too-big notice, and both lines come out at
        // ASSERT level.
        String big = new String(new char[1001]).replace('\0', 'x');
        com.gartanex.Utils.JKLogger.Log(big);
        assertEquals(List.of(Log.WARN + " warning", Log.ASSERT + " error as wtf",
                Log.ASSERT + " Communication log to big to print it, we need to do something about it", Log.ASSERT + " " + big),
                logged("AndroidNative_gartaNex"));
        // The com.gartanex copy logs under the AndroidNative tag, with Log at DEBUG and LogError
        // at ERROR, and its warning switch is off here.
        JKLogger.SetLogLevel(true, false, true, false);
        JKLogger.LogWarning("warning off");
        JKLogger.Log("info");
        JKLogger.LogError("error");
        assertEquals(List.of(Log.DEBUG + " info", Log.ERROR + " error"), logged("AndroidNative"));
        // An empty d message is dropped, and i_permission prints only while isOutLog is true;
        // isOutLog is reset so it does not leak into other tests.
        JKLog.d("");
        JKLog.i_permission("hidden");
        JKLog.d("shown");
        JKLog.isOutLog = true;
        JKLog.i_permission("permission");
        JKLog.isOutLog = false;
        assertEquals(List.of(Log.DEBUG + " shown", Log.INFO + " permission"), logged("Unity_gartaNex"));
    }

    @Test
    public void jsonCallbacksReachTheRegisteringThreadOnlyAfterRegistration() {
        List<String> got = new ArrayList<>();
        // Callbacks sent before RegisterMessageHandler are dropped, even after settle().
        com.gartanex.Utils.JKUnityBridge.sendCallback((json, flag) -> got.add("early"), "x");
        JKUnityBridge.sendCallback((json, flag) -> got.add("early"), "x", true);
        UnityHost.settle();
        com.gartanex.Utils.JKUnityBridge.RegisterMessageHandler();
        JKUnityBridge.RegisterMessageHandler();
        com.gartanex.Utils.JKUnityBridge.sendCallback((json, flag) -> got.add(json + " " + flag), java.util.Map.of("a", 1));
        JKUnityBridge.sendCallback((json, flag) -> got.add(json + " " + flag), List.of(1, 2), true);
        // Callbacks are queued, not run at once: nothing arrives until settle(), and then each
        // receives its value as JSON together with the flag, false when it is not given.
        assertTrue(got.isEmpty());
        UnityHost.settle();
        assertEquals(List.of("{\"a\":1} false", "[1,2] true"), got);
        // With a raw List target, JSON numbers come back as doubles, so [1,2] reads as 1.0 and
        // 2.0.
        assertEquals(List.of(1.0, 2.0), JKUnityBridge.fromJson("[1,2]", List.class));
        assertEquals("\"a\"", com.gartanex.Utils.JKUnityBridge.toJson("a"));
        assertEquals(3.0, com.gartanex.Utils.JKUnityBridge.fromJson("3", Double.class), 0);
    }

    @Test
    public void olderCopiesWorkThroughTheirOwnListenerAndAnalytics() {
        List<String> errors = new ArrayList<>();
        BillingHelper.getInstance().InitBillingHelper(activity, new BillingListener() {
            public void onBillingSetupFinished() { }
            public void onProductDetailsQueried(List<ProductDetails> list) { }
            public void onPurchaseSuccess(Purchase purchase) { }
            public void onPurchaseConsumed(Purchase purchase) { }
            public void onBillingError(String error) { errors.add(error); }
        });
        UnityHost.settle();
        // The older BillingHelper reports the setup failure to its own listener, with the same
        // text JKSDK sends to Unity.
        assertEquals(List.of("Billing setup failed: Billing service unavailable on device."), errors);
        // "-" again marks a price that never loaded.
        assertEquals("-", BillingHelper.getInstance().getOriginalPrice("1gold"));
        GoogleAnalytics.initialize();
        GoogleAnalytics.logEvent("older");
        GoogleAnalytics.TraceStart("old trace");
        GoogleAnalytics.TraceEnd();
        // GoogleAnalytics writes to the same Firebase log tags that JKSDK uses.
        assertTrue(logs("FirebaseAnalytics").contains("Logging event: older Bundle[{}]"));
        assertTrue(logs("FirebasePerformance").contains("Trace old trace started"));
    }
}
