// Stand-in for the Play Games Services SDK (a games service, not rebuilt here).
package com.google.android.gms.games;

import android.content.Context;
import android.util.Log;

public class PlayGamesSdk {
    public static void initialize(Context context) {
        // Only logs, whereas the real SDK sets itself up here.
        Log.i("PlayGames", "Play Games SDK initialized");
    }
}
