/*
 * Passes results back to Unity code as JSON. RegisterMessageHandler must run first: it creates a
 * Handler on the calling thread and stores the current Unity activity. Until that handler exists,
 * sendCallback does nothing. sendCallback serializes the object with one lazily created Gson on
 * the handler's thread, then gives the JSON and success flag to the callback.
 */
package com.gartanex.Utils;

import android.app.Activity;
import android.os.Handler;
import android.os.StrictMode;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

public class JKUnityBridge
{
    private static Handler unityMainThreadHandler;
    public static Activity currentActivity;
    private static Gson gson;

    public static void RegisterMessageHandler() {
        if (unityMainThreadHandler == null) {
            // new Handler() binds to the calling thread's Looper, so every later callback runs on
            // the thread that registered. That thread must have a Looper.
            unityMainThreadHandler = new Handler();
            currentActivity = UnityPlayer.currentActivity;
        }
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        // A builder with no options is built on every call, so any earlier VM policy is replaced
        // with an empty one.
        StrictMode.setVmPolicy(builder.build());
    }

    private static void RunOnUnityThread(Runnable runnable) {
        if (unityMainThreadHandler != null && runnable != null) {
            try {
                // If the handler's thread has died or posting throws, the runnable is dropped
                // silently and the callback never fires.
                if (unityMainThreadHandler.getLooper().getThread().isAlive()) {
                    unityMainThreadHandler.post(runnable);
                }
            } catch (Exception ignored) {
            }
        }
    }

    public static void sendCallback(JKCallbackJsonHandler callback, Object src) {
        sendCallback(callback, src, false);
    }

    public static void sendCallback(JKCallbackJsonHandler callback, Object src, boolean success) {
        // Serialize and deliver on the Unity thread
        RunOnUnityThread(new Runnable() {
            @Override
            public void run() {
                // Serialization happens later on the handler thread, so src is read as it is then,
                // not as it was when sendCallback was called.
                String jsonobj = GetGson().toJson(src);
                callback.onHandleResult(jsonobj, success);
            }
        });
    }

    public static <T> T fromJson(String json, Class<T> classType) {
        return GetGson().fromJson(json, classType);
    }

    public static String toJson(Object src) {
        return GetGson().toJson(src);
    }

    private static Gson GetGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    private static void PrintingStackTrace() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (int i = 1; i < stackTrace.length; i++) {
            StackTraceElement traceElement = stackTrace[i];
        }
    }
}
