/*
 * Reads the database URL from string resources through UnityPlayer.currentContext into a static
 * field and logs it; readers see null until InitArea has run.
 */
package com.gartanex.Utils;

import com.unity3d.player.R;
import com.unity3d.player.UnityPlayer;

/**
 * Holds the Realtime Database URL that RealtimeDatabaseManager.initialize hands to
 * FirebaseDatabase.getInstance. InitArea must run first.
 */
public class AreaData {
    public static String realtimeDatabase_region;

    public static void InitArea() {
        realtimeDatabase_region = UnityPlayer.currentContext.getString(R.string.firebase_database_url);
        JKLogger.Log("AreaData realtimeDatabase_region=" + realtimeDatabase_region);
    }
}
