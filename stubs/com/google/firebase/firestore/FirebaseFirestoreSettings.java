// Stand-in for Cloud Firestore's settings (see FirebaseFirestore).
package com.google.firebase.firestore;

public class FirebaseFirestoreSettings {
    public static class Builder {
        public FirebaseFirestoreSettings build() {
            // Holds no values, while Firestore's settings carry host, SSL and persistence options.
            return new FirebaseFirestoreSettings();
        }
    }
}
