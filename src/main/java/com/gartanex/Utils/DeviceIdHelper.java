/*
 * Returns a per-install numeric ID kept in private SharedPreferences. A stored value of 0 counts
 * as absent, so ShortIdGenerator.nextId() runs only on the first call, and apply() then saves the
 * new ID asynchronously.
 */
package com.gartanex.Utils;

import android.content.Context;
import android.content.SharedPreferences;

public class DeviceIdHelper {
    private static final String PREF_NAME = "device_id_prefs";
    private static final String KEY = "device_uuid";

    public static long getOrCreateUUID(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long id = sp.getLong(KEY, 0L);

        if (id == 0L) {
            // 生成新的时基+随机数 ID（结构：秒级时间戳 + 0~999随机）
            id = ShortIdGenerator.nextId();
            sp.edit().putLong(KEY, id).apply();
        }

        return id;
    }
}
