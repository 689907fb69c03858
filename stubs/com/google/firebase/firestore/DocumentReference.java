// Stand-in for a Cloud Firestore document (see FirebaseFirestore): get and set act on the
// in-memory store at once.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public Task<DocumentSnapshot> get() {
        synchronized (db) {
            Map<String, Object> data = db.documents.get(path);
            return Tasks.forResult(new DocumentSnapshot(data == null ? null : new HashMap<>(data)));
        }
    }

    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        synchronized (db) {
            Map<String, Object> doc = options.merge ? db.documents.get(path) : null;
            doc = doc == null ? new HashMap<>() : doc;
            // Merge is shallow here: a nested map replaces the stored one, whereas Firestore
            // merges nested fields.
            doc.putAll(data);
            db.documents.put(path, doc);
        }
        return Tasks.forResult(null);
    }
}
