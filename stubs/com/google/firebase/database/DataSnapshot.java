// Stand-in for a Firebase Realtime Database snapshot (see FirebaseDatabase).
package com.google.firebase.database;

import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public Object getValue() {
        return value;
    }

    public <T> T getValue(Class<T> valueType) {
        if (value == null) return null;
        if (valueType == Long.class && value instanceof Number) return valueType.cast(((Number) value).longValue());
        // Beyond Number to Long no conversion is made, whereas Firebase also maps a value onto a
        // plain Java class.
        if (!valueType.isInstance(value)) throw new DatabaseException("Failed to convert value of type " + value.getClass().getName() + " to " + valueType.getSimpleName());
        return valueType.cast(value);
    }

    public DataSnapshot child(String path) {
        Object node = value;
        for (String k : FirebaseDatabase.keys(path)) node = node instanceof Map ? ((Map<?, ?>) node).get(k) : null;
        return new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), node);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
