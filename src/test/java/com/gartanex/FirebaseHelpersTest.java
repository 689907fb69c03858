/*
 * Checks the smaller Firebase helpers on the device that DeviceTest starts. Remote Config must
 * answer from its defaults both before and after a fetch and activate. RealtimeDatabaseManager's
 * write, read and listener helpers must act under the userId child of a node. Cloud Functions
 * errors must surface with their code, and FirebaseAvailabilityChecker must answer false for a
 * China network. Results are read from the database directly through stored, from a recording
 * listener, and from the AndroidNative_gartaNex log lines the helpers write.
 */
package com.gartanex;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.gartanex.FireBase.CloudFunctionsHelper;
import com.gartanex.FireBase.RealtimeDatabaseManager;
import com.gartanex.FireBase.RemoteConfigHelper;
import com.gartanex.host.UnityHost;
import com.gartanex.Utils.FirebaseAvailabilityChecker;
import com.gartanex.Utils.LocationUtils;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.functions.FirebaseFunctionsException;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirebaseHelpersTest extends DeviceTest {
    @Test
    public void remoteConfigAnswersFromTheDefaultsFile() {
        // Nothing has been fetched yet, so these values come from the defaults; unknown keys read
        // as 0 and false.
        assertTrue(RemoteConfigHelper.getBoolean("banner"));
        assertEquals(3, RemoteConfigHelper.Bannerlv());
        assertEquals(3, RemoteConfigHelper.ShowInterstitial());
        assertEquals(120000, RemoteConfigHelper.adMinCD());
        assertTrue(RemoteConfigHelper.dbTime() && RemoteConfigHelper.Kick());
        assertEquals(3.0, RemoteConfigHelper.getDouble("adInterval"), 0);
        assertEquals("120000", RemoteConfigHelper.getString("adMinCD"));
        assertEquals(0, RemoteConfigHelper.getLong("unknown"));
        assertFalse(RemoteConfigHelper.getBoolean("unknown"));
        // ShowBanner returns false at level 2 and true at level 3, matching Bannerlv of 3: banners
        // start at that level.
        assertFalse(RemoteConfigHelper.ShowBanner(2));
        assertTrue(RemoteConfigHelper.ShowBanner(3));
        RemoteConfigHelper.Fetch();
        RemoteConfigHelper.Activate();
        UnityHost.settle();
        List<String> log = logs("AndroidNative_gartaNex");
        assertTrue(log.stream().anyMatch(m -> m.startsWith("FirebaseRemoteConfig: Fetch 成功")));
        assertTrue(log.stream().anyMatch(m -> m.startsWith("FirebaseRemoteConfig: Activate 成功, updated=false")));
        // With updated=false, activation changed nothing, so banner still reads its default.
        assertTrue(RemoteConfigHelper.getBoolean("banner"));
    }

    private static Object stored(String path) {
        // getResult is called without waiting, so the task must already be complete when get
        // returns.
        return RealtimeDatabaseManager.database.getReference(path).get().getResult().getValue();
    }

    @Test
    public void realtimeDatabaseHelpersActOnTheUsersNode() {
        // Every path is taken under userId; for example, SetValue with bag and items writes
        // bag/player1/items.
        RealtimeDatabaseManager.userId = "player1";
        List<String> events = new ArrayList<>();
        ChildEventListener listener = new ChildEventListener() {
            public void onChildAdded(DataSnapshot s, String p) { events.add("added " + s.getValue()); }
            public void onChildChanged(DataSnapshot s, String p) { events.add("changed " + s.getValue()); }
            public void onChildRemoved(DataSnapshot s) { events.add("removed " + s.getValue()); }
            public void onChildMoved(DataSnapshot s, String p) { }
            public void onCancelled(DatabaseError e) { }
        };
        RealtimeDatabaseManager.addChildEventListener("bag", listener);
        RealtimeDatabaseManager.addValueEventListener("bag/player1");
        Map<String, Object> items = new HashMap<>();
        items.put("sword", 1);
        items.put("shield", 2);
        // SetValue writes bag/player1/items, UpdateChildren adds bag/player1/coins, and
        // RemoveValue deletes bag/player1/items/sword. The child listener on bag sees player1
        // added and then changed twice, which makes three events.
        RealtimeDatabaseManager.SetValue("bag", "items", items);
        RealtimeDatabaseManager.UpdateChildren("bag", Collections.singletonMap("coins", 5));
        RealtimeDatabaseManager.RemoveValue("bag", "items", "sword");
        UnityHost.settle();
        // Numbers come back from the database as Long, hence 2L and 5L.
        assertEquals(2L, stored("bag/player1/items/shield"));
        assertEquals(null, stored("bag/player1/items/sword"));
        assertEquals(5L, stored("bag/player1/coins"));
        assertTrue(events.get(0).startsWith("added {items="));
        assertEquals(3, events.size());
        assertTrue(logs("AndroidNative_gartaNex").stream().anyMatch(m -> m.startsWith("DataSnapshot { key = player1") && m.contains("coins=5")));
        RealtimeDatabaseManager.removeEventListener("bag", listener);
        // With the network off, Read is expected to log Error getting data; after enableNetwork,
        // the same Read returns the coins.
        RealtimeDatabaseManager.disableNetwork();
        RealtimeDatabaseManager.Read("bag", "coins");
        UnityHost.settle();
        RealtimeDatabaseManager.enableNetwork();
        RealtimeDatabaseManager.Read("bag", "coins");
        RealtimeDatabaseManager.addListenerForSingleValueEvent("bag/player1/coins");
        UnityHost.settle();
        // Still three events, because removeEventListener detached the recorder before the later
        // reads.
        assertEquals(3, events.size());
        List<String> log = logs("AndroidNative_gartaNex");
        assertTrue(log.stream().anyMatch(m -> m.startsWith("{") && m.contains("coins=5") && m.contains("items={shield=2}")));
        assertTrue(log.contains("DataSnapshot { key = coins, value = 5 }"));
        assertTrue(logs("AndroidNative_gartaNex").contains("Error getting data"));
    }

    @Test
    public void cloudFunctionErrorsAreLoggedWithTheirCode() {
        // Both functions answer NOT_FOUND here. call only logs the error, while callFunction
        // returns the task so its exception can be checked.
        CloudFunctionsHelper.call("verifyPurchase", Collections.singletonMap("token", "t"), Map.class);
        UnityHost.settle();
        assertTrue(logs("AndroidNative_gartaNex").contains("CloudFunctions Error: NOT_FOUND, details: null"));
        com.google.android.gms.tasks.Task<Map> task = CloudFunctionsHelper.callFunction("verifySubscriptions", null, Map.class);
        UnityHost.settle();
        Exception e = task.getException();
        assertEquals(FirebaseFunctionsException.Code.NOT_FOUND, ((FirebaseFunctionsException) e).getCode());
    }

    @Test
    public void firebaseIsUnreachableFromChinaWithoutARequest() throws Exception {
        // isChina is decided here from the network country ISO.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("CN");
        assertTrue(LocationUtils.isChina(activity));
        List<Boolean> answers = new ArrayList<>();
        FirebaseAvailabilityChecker.check(activity, available -> {
            // The answer must arrive on the main looper, and the list shows it came exactly once.
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            answers.add(available);
        });
        UnityHost.settle();
        assertEquals(Collections.singletonList(false), answers);
    }
}
