// Stand-in for the Firebase Realtime Database (a server, not reachable here): a small working
// replacement holding one in-memory tree per database URL. Listeners hear changes on the main
// thread; while offline, writes apply locally and are confirmed when the client goes online again.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    private static final Map<String, FirebaseDatabase> instances = new HashMap<>();
    private final Map<String, Object> root = new HashMap<>();
    private final List<Object[]> listeners = new ArrayList<>(); // {path, listener}
    private final List<Runnable> unconfirmed = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    boolean online = true;

    public static synchronized FirebaseDatabase getInstance(String url) {
        return instances.computeIfAbsent(url, u -> new FirebaseDatabase());
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, "").child(path);
    }

    public synchronized void goOffline() {
        online = false;
    }

    public synchronized void goOnline() {
        online = true;
        unconfirmed.forEach(main::post);
        unconfirmed.clear();
    }

    /** Runs the confirmation of a write now when online, else once the client is online again. */
    synchronized void confirm(Runnable confirmation) {
        if (online) main.post(confirmation);
        else unconfirmed.add(confirmation);
    }

    synchronized Object read(String path) {
        Object node = root;
        for (String key : keys(path)) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return copy(node);
    }

    /** Writes every path -> value pair at once, then tells the listeners whose data changed. */
    synchronized void write(Map<String, Object> values) {
        List<Object> before = new ArrayList<>();
        for (Object[] l : listeners) before.add(read((String) l[0]));
        // Overlapping paths in one update apply in hash-map order here, whereas Firebase rejects
        // such an update.
        for (Map.Entry<String, Object> e : values.entrySet()) put(keys(e.getKey()), copy(e.getValue()));
        for (int i = 0; i < listeners.size(); i++) {
            Object[] l = listeners.get(i);
            Object old = before.get(i), now = read((String) l[0]);
            if (!Objects.equals(old, now)) main.post(() -> notify(l, old, now));
        }
    }

    synchronized void addListener(String path, Object listener) {
        Object[] l = {path, listener};
        if (!(listener instanceof SingleValue)) listeners.add(l);
        Object now = read(path);
        main.post(() -> notify(l, null, now));
    }

    synchronized void removeListener(String path, Object listener) {
        listeners.removeIf(l -> l[0].equals(path) && l[1] == listener);
    }

    private void notify(Object[] l, Object old, Object now) {
        String path = (String) l[0];
        String key = path.substring(path.lastIndexOf('/') + 1);
        // onCancelled is never called here, whereas Firebase calls it when security rules deny a
        // read.
        if (l[1] instanceof SingleValue) {
            ((SingleValue) l[1]).listener.onDataChange(new DataSnapshot(key, now));
        } else if (l[1] instanceof ValueEventListener) {
            ((ValueEventListener) l[1]).onDataChange(new DataSnapshot(key, now));
        } else {
            ChildEventListener c = (ChildEventListener) l[1];
            Map<?, ?> was = old instanceof Map ? (Map<?, ?>) old : new HashMap<>();
            Map<?, ?> is = now instanceof Map ? (Map<?, ?>) now : new HashMap<>();
            for (Map.Entry<?, ?> e : is.entrySet()) {
                DataSnapshot child = new DataSnapshot((String) e.getKey(), e.getValue());
                // Children come in hash-map order, previousChildName is always null and
                // onChildMoved never fires, whereas Firebase reports children in query order with
                // the preceding child's key.
                if (!was.containsKey(e.getKey())) c.onChildAdded(child, null);
                else if (!e.getValue().equals(was.get(e.getKey()))) c.onChildChanged(child, null);
            }
            for (Map.Entry<?, ?> e : was.entrySet()) {
                if (!is.containsKey(e.getKey())) c.onChildRemoved(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void put(List<String> keys, Object value) {
        if (keys.isEmpty()) {
            root.clear();
            if (value instanceof Map) root.putAll((Map<String, Object>) value);
            return;
        }
        Map<String, Object> node = root;
        List<Map<String, Object>> parents = new ArrayList<>();
        for (String key : keys.subList(0, keys.size() - 1)) {
            parents.add(node);
            Object next = node.get(key);
            if (!(next instanceof Map)) {
                next = new HashMap<String, Object>();
                node.put(key, next);
            }
            node = (Map<String, Object>) next;
        }
        String last = keys.get(keys.size() - 1);
        if (value == null) node.remove(last);
        else node.put(last, value);
        // Empty nodes do not exist in the Realtime Database.
        for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
            parents.get(i).remove(keys.get(i));
            node = parents.get(i);
        }
    }

    /**
     * No key is checked for the characters . # $ [ ] that Firebase rejects in paths.
     */
    static List<String> keys(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) if (!key.isEmpty()) keys.add(key);
        return keys;
    }

    /** Deep copy as the database stores values: integers become Long, TIMESTAMP the write's time. */
    static Object copy(Object value) {
        if (ServerValue.TIMESTAMP.equals(value)) return System.currentTimeMillis();
        // A Float stays a Float, whereas Firebase gives back any non-integer number as a Double.
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (!(value instanceof Map)) return value;
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            Object child = copy(e.getValue());
            if (child != null) copy.put(String.valueOf(e.getKey()), child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /** A listener that hears the current value once and is not kept. */
    static class SingleValue {
        final ValueEventListener listener;

        SingleValue(ValueEventListener listener) {
            this.listener = listener;
        }
    }
}
