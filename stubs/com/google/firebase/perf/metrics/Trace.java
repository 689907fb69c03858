// Stand-in for a Firebase Performance Monitoring trace (see FirebasePerformance).
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public class Trace {
    private final String name;
    private long startedAt = -1;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startedAt = SystemClock.elapsedRealtime();
        Log.i("FirebasePerformance", "Trace " + name + " started");
    }

    public void stop() {
        if (startedAt < 0) {
            Log.w("FirebasePerformance", "Trace " + name + " was not started");
            return;
        }
        Log.i("FirebasePerformance", "Trace " + name + " stopped after " + (SystemClock.elapsedRealtime() - startedAt) + " ms");
        // Clearing this lets the trace start again, which Firebase forbids once a trace has
        // stopped.
        startedAt = -1;
    }
}
