/*
 * Static gateway to a single Firebase Realtime Database instance selected by the region in
 * AreaData. initialize must run first, because it sets database and the root reference the other
 * methods use. Per-user data lives at field/userId, optionally followed by a key; Read, SetValue
 * and UpdateChildren return at once while userId is null. Writes are fire-and-forget with no
 * completion handling, and the listener helpers attach to any path named from the root.
 */
package com.gartanex.FireBase;

import com.gartanex.Utils.AreaData;
import com.gartanex.Utils.JKLogger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Map;

public class RealtimeDatabaseManager {
    private static DatabaseReference mDatabase;
    /**
     * Assigned from outside this class; it scopes the per-user paths below.
     */
    public static String userId;

    /**
     * Also used directly by OnlineStatusService and ServerTimeService to build their own
     * references.
     */
    public static FirebaseDatabase database;

    public static void initialize() {
        database = FirebaseDatabase.getInstance(AreaData.realtimeDatabase_region);
        mDatabase = database.getReference();
    }

    /**
     * Fetches field/userId once and only logs the result; nothing is returned to the caller.
     */
    public static void Read(String field, String key) {
        if (userId == null) return;

        mDatabase.child(field).child(userId).get().addOnCompleteListener(new OnCompleteListener<DataSnapshot>() {
            @Override
            public void onComplete(Task<DataSnapshot> task) {
                if (!task.isSuccessful()) {
                    JKLogger.LogError("Error getting data", task.getException());
                } else {
                    // Concatenating with an empty string turns a missing value into the text
                    // "null" instead of failing.
                    JKLogger.Log("" + task.getResult().getValue());
                }
            }
        });
    }

    /**
     * setValue replaces the whole subtree at field/userId/key with the map, so children the map
     * omits are deleted: {a:1,b:2} written with {a:3} becomes {a:3}.
     */
    public static void SetValue(String field, String key, Map<String, Object> updates) {
        if (userId == null) return;
        // 直接 setValue 相当于全量覆盖
        mDatabase.child(field).child(userId).child(key).setValue(updates);

    }

    public static void UpdateChildren(String field, Map<String, Object> updates) {
        if (userId == null) return;

        DatabaseReference databaseReference = mDatabase.child(field).child(userId);

        // An empty map skips the call; otherwise only the listed children change: {a:1,b:2}
        // updated with {a:3} becomes {a:3,b:2}.
        if (updates.size() > 0) {
            databaseReference.updateChildren(updates);
        }
    }


    public static void RemoveValue(String field1, String field2, String itemId) {
        mDatabase.child(field1).child(userId).child(field2).child(itemId).removeValue();
    }


    /**
     * namePath is taken from the database root, not under a user, so the listener sees that node's
     * direct children being added, changed, moved or removed.
     */
    public static void addChildEventListener(String namePath, ChildEventListener childEventListener) {

        database
                .getReference(namePath)
                .addChildEventListener(childEventListener);
    }

    /**
     * Detaches only when given the same listener object at the same path used to attach it.
     */
    public static void removeEventListener(String namePath, ChildEventListener childEventListener) {
        database
                .getReference(namePath).removeEventListener(childEventListener);
    }


    /**
     * One shared listener for both helpers below; it only logs what arrives.
     */
    static ValueEventListener valueEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            JKLogger.Log(snapshot.toString());
        }

        @Override
        public void onCancelled(DatabaseError error) {
            JKLogger.Log("Listener was cancelled");
        }
    };


    public static void addValueEventListener(String namePath) {
        // Stays attached and logs the snapshot on every change at namePath.
        database.getReference(namePath).addValueEventListener(valueEventListener);
    }

    //只获取一次
    public static void addListenerForSingleValueEvent(String namePath) {
        // Fires once with the current data and is then detached by the library.
        database.getReference(namePath).addListenerForSingleValueEvent(valueEventListener);
    }

    /**
     * 断开与数据库的连接
     */
    public  static void disableNetwork() {
        // While offline, writes are queued locally and are sent once enableNetwork reconnects.
        database.goOffline();
    }

    /**
     * 恢复与数据库的连接
     */
    public static void enableNetwork() {
        database.goOnline();
    }


}
