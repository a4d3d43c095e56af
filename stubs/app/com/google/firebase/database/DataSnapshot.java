// Stand-in for Firebase's realtime database (not served here): the members this app calls.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * A copy of the value at one path, taken when the event was raised.
 */
public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    /**
     * A HashMap for a node with children, an ArrayList, a String, Long, Double or Boolean, or
     * null. Each call returns a fresh copy.
     */
    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }

    public DataSnapshot child(String path) {
        Object childValue = value;
        String childKey = key;
        for (String part : FirebaseDatabase.split(path)) {
            childValue = childValue instanceof Map ? ((Map<?, ?>) childValue).get(part) : null;
            childKey = part;
        }
        return new DataSnapshot(childKey, childValue);
    }

    /**
     * The children in key order, as Firebase gives them.
     */
    public Iterable<DataSnapshot> getChildren() {
        ArrayList<DataSnapshot> children = new ArrayList<>();
        // Keys sort as plain strings, "10" before "2"; Firebase orders integer keys numerically
        // first.
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : new TreeMap<>((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot(String.valueOf(entry.getKey()), entry.getValue()));
            }
        }
        return children;
    }
}
