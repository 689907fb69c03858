// Stand-in for Cloud Functions for Firebase (a server, not reachable here): no function is deployed
// on this machine, so every call fails with NOT_FOUND naming the function.
package com.google.firebase.functions;

public class FirebaseFunctions {
    private static final FirebaseFunctions instance = new FirebaseFunctions();

    public static FirebaseFunctions getInstance() {
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
