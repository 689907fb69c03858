// Stand-in for Cloud Firestore (a server, not reachable here): a small working replacement that
// keeps documents in memory for the life of the process.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {
    private static final FirebaseFirestore instance = new FirebaseFirestore();
    final Map<String, Map<String, Object>> documents = new HashMap<>();

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    /** An in-memory store has nothing to configure. */
    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
    }

    /**
     * Takes any path, where Firestore throws for an invalid one, such as a path with an even
     * number of segments.
     */
    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }
}
