// Stand-in for a Firebase Realtime Database location (see FirebaseDatabase).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DatabaseReference {
    private final FirebaseDatabase db;
    private final String path;

    DatabaseReference(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(db, String.join("/", FirebaseDatabase.keys(path + "/" + pathString)));
    }

    public Task<Void> setValue(Object value) {
        return updateChildren(java.util.Collections.singletonMap("", value));
    }

    public void setValue(Object value, CompletionListener listener) {
        // The error is always null here, since writes cannot fail, whereas Firebase passes one,
        // for example on denied permission.
        setValue(value).addOnCompleteListener(task -> listener.onComplete(null, this));
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> values = new HashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) values.put(path + "/" + e.getKey(), e.getValue());
        db.write(values);
        TaskCompletionSource<Void> written = new TaskCompletionSource<>();
        db.confirm(() -> written.setResult(null));
        return written.getTask();
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public Task<DataSnapshot> get() {
        // Fails whenever offline, even for locally written data, whereas Firebase's get can fall
        // back to its local cache.
        if (!db.online) return Tasks.forException(new DatabaseException("Client is offline"));
        return Tasks.forResult(new DataSnapshot(key(), db.read(path)));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.addListener(path, listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.addListener(path, new FirebaseDatabase.SingleValue(listener));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.addListener(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.removeListener(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.removeListener(path, listener);
    }

    private String key() {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
