// Stand-in for the Unity engine's player class (Unity is not rebuilt here): holds the activity and
// context that Unity sets, and hands each UnitySendMessage on to Logcat under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;
    public static Context currentContext;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
