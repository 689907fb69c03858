// Stand-in for Firebase Performance Monitoring's URL instrumentation (see FirebasePerformance):
// the connection passes through unchanged.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }
}
