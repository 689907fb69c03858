/*
 * Static wrappers over Firebase Analytics and Firebase Performance. initialize must run before
 * logEvent, which sends the named event with an empty parameter bundle. TraceStart and TraceEnd
 * share one static trace, so starting a second trace replaces the first.
 */
package com.gartanex.FireBase;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

public class GoogleAnalytics
{
    private static FirebaseAnalytics mFirebaseAnalytics;

    public static Trace myTrace;

    public static void initialize(Context context){
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static void logEvent(String eventName){
        Bundle params = new Bundle();
        mFirebaseAnalytics.logEvent(eventName,params);
    }

    public static void TraceStart(String key) {
        // 创建一个自定义跟踪
        myTrace = FirebasePerformance.getInstance().newTrace(key);
        // 开始跟踪
        myTrace.start();
    }

    public static void TraceEnd() {
        myTrace.stop();
    }
}
