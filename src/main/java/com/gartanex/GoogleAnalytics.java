/*
 * Static wrappers over Firebase Analytics and Firebase Performance for the Unity activity.
 * initialize binds analytics, logEvent sends a named event with an empty parameter bundle, and
 * TraceStart and TraceEnd share one trace.
 */
package com.gartanex;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.unity3d.player.UnityPlayer;

public class GoogleAnalytics
{
      private static FirebaseAnalytics mFirebaseAnalytics;

    public static Trace myTrace;

    private static volatile GoogleAnalytics instance;
    private GoogleAnalytics() {}

    public static GoogleAnalytics getInstance() {
        if (instance == null) {
            synchronized (GoogleAnalytics.class) {
                if (instance == null) {
                    instance = new GoogleAnalytics();
                }
            }
        }
        return instance;
    }

    public static void initialize()
    {
        // logEvent depends on this having run first, because mFirebaseAnalytics is assigned only
        // here.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(UnityPlayer.currentActivity);
    }

    public static void logEvent(String event)
    {
        Bundle bundle = new Bundle();

        mFirebaseAnalytics.logEvent(event,bundle);
    }

    public static void TraceStart(String type)
    {
        // Each call replaces myTrace, so TraceEnd stops only the most recently started trace.
        myTrace = FirebasePerformance.getInstance().newTrace(type);

        myTrace.start();
    }

    public static void TraceEnd()
    {
        myTrace.stop();
    }
}
