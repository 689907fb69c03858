/*
 * Enforces one active device per account through a Firebase Realtime Database node for the user,
 * whose device-id child records which installation last went online. Init must run before any
 * method that touches ref, because it points ref at the user's node. checkLoginState reads that
 * child once and tells the caller to allow or deny login. setOnline writes this device's id there,
 * and startKickListener watches the node so that a later write by another device fires the kick
 * callback. Starting a new listener or calling Init again first removes the held one, so at most
 * one kick listener is attached.
 */
package com.gartanex.FireBase;

import android.content.Context;

import com.gartanex.JKSDK;
import com.gartanex.Utils.DeviceIdHelper;
import com.gartanex.Utils.JKLogger;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class OnlineStatusService {
    private DatabaseReference ref;
    /**
     * Public flag that setOnline sets to true when it writes this device's id.
     */
    public boolean dataConnected;

    private ValueEventListener statusListener;
    private ValueEventListener connectedListener;
    /**
     * Read once in the constructor, so every check and write made by this instance compares
     * against the same value.
     */
    private final long deviceId; // 本机设备的唯一标识
    private static final String deviceIdKey = "d"; // 服务器上存放设备标识的键

    public OnlineStatusService(Context context) {
        deviceId = DeviceIdHelper.getOrCreateUUID(context);
    }

    public void Init(String UserId) {
        //切换账号的时候，先把之前的监听移除，避免重复监听
        stopKickListener();
        // The old listener is removed before ref is replaced, because removal goes through ref;
        // once ref points at another user's node, the old listener could no longer be detached.
        ref = RealtimeDatabaseManager.database.getReference("u").child(UserId);
    }

    // 登录检测逻辑（增强断网处理）
    public void checkLoginState(LoginCheckCallback callback) {
        // With no network the server check is skipped and login is always allowed, so being
        // offline never blocks the player.
        if (!JKSDK.IsOnLine()) {
            JKLogger.Log("没有网络 直接允许登入");
            //没有网络 直接允许登入，
            callback.onAllowed();
            return;
        }

        // One-shot read of only the device-id child, not the whole user node.
        ref.child(deviceIdKey).get().addOnSuccessListener(snapshot -> {
                    if (snapshot.exists()) {
                        // 服务器有数据
                        Long serverDeviceId = snapshot.getValue(Long.class);
                        // The boxed Long is unboxed and compared by value: stored 42 with local 42
                        // allows login, stored 7 with local 42 denies it, and a null value falls
                        // through to allowed.
                        if (serverDeviceId != null && this.deviceId != serverDeviceId) {
                            //其他设备登入过账号
                            JKLogger.Log("其他设备登入过账号 需要 做一下 服务器存档验证");
                            callback.onDenied();
                        } else {
                            callback.onAllowed();
                        }
                    } else {
                        // 首次使用或数据已被清除
                        JKLogger.Log("首次登录");
                        callback.onAllowed();
                    }
                })
                .addOnFailureListener(e -> {
                    // 数据检查失败处理（可能因断网触发）
                    JKLogger.LogError("检查失败", e);
                    // A failed read also allows login, so only a confirmed mismatch leads to
                    // onDenied.
                    callback.onAllowed(); // 允许离线登入
                });
    }

    // 设置在线：只修改在线标识
    public void setOnline() {
        JKLogger.LogWarning("setOnline 上线了");

        dataConnected = true;

        // 写入本机设备标识
        Map<String, Object> updates = new HashMap<>();
        updates.put(deviceIdKey, deviceId);
        // updateChildren merges, so only the device-id child changes and sibling data under the
        // user node is kept; this write is what fires other devices' kick listeners.
        ref.updateChildren(updates);
    }

    public interface KickCallback {
        void onKicked();
    }

    //另一台设备登录 被踢了
    public void startKickListener(KickCallback callback) {
        //停止已有的监听
        stopKickListener();

        //启动新的监听
        JKLogger.LogWarning("startKickListener ");

        // The value listener covers the whole user node and fires once with the current data and
        // again on every change, so a foreign id already stored when listening starts triggers a
        // kick at once.
        statusListener = ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // An absent node gives no owner to compare against, so nothing is decided.
                if (!snapshot.exists()) return;

                // 检查设备标识
                Long serverDeviceId = snapshot.child(deviceIdKey).getValue(Long.class);
                if (serverDeviceId != null) {
                    // A kick needs a stored id that differs from this device's; a missing child is
                    // ignored, and every later change to the node while the ids differ fires
                    // onKicked again.
                    if (deviceId != serverDeviceId) {
                        callback.onKicked();  // 触发被踢的回调
                    }
                }

            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Cancellation is only logged; the listener stays referenced until
                // stopKickListener clears it.
                JKLogger.LogError("监听失败: " + error.getMessage());
            }
        });
    }

    // 停止踢出监听（账号切换时调用）
    public void stopKickListener() {
        // The null check lets Init and startKickListener call this freely, and clearing the field
        // stops a second removal of the same listener.
        if (statusListener != null) {
            ref.removeEventListener(statusListener);
            statusListener = null;
        }
    }

    public interface LoginCheckCallback {
        void onAllowed();

        void onDenied();
    }
}
