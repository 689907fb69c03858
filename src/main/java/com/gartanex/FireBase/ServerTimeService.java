/*
 * Gets the server clock by writing the Realtime Database server-timestamp placeholder to the
 * shared st node and reading back the number the server stored there. The callback receives those
 * milliseconds, or an error when the write fails, the read fails or the stored value is null.
 */
package com.gartanex.FireBase;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;

public class ServerTimeService {

    public static void getServerTime(ServerTimeCallback callback) {
        DatabaseReference timeRef = RealtimeDatabaseManager.database.getReference("st");

        // 写入服务器时间戳，再读回
        timeRef.setValue(ServerValue.TIMESTAMP, (error, ref) -> {
            if (error != null) {
                callback.onError(error);      // 触发错误回调
                return;
            }
            // The read starts only after the write completes, so it sees the server-resolved value
            // or a later write to the same node.
            timeRef.get()
                    .addOnSuccessListener(snapshot -> {
                        Long serverTimeMs = snapshot.getValue(Long.class);
                        if (serverTimeMs != null) {
                            callback.onTimeReceived(serverTimeMs); // 触发时间回调
                        } else {
                            callback.onError(DatabaseError.fromCode(-999)); // 自定义错误码
                        }
                    })
                    .addOnFailureListener(e -> callback.onError(DatabaseError.fromException(e)));

        });
    }


    // 自定义回调接口（独立定义）
    public interface ServerTimeCallback {
        void onTimeReceived(long serverTime);
        void onError(DatabaseError error);
    }
}
