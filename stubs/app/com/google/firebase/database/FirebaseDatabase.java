// Stand-in for Firebase's realtime database (not served here): the members this app calls.
// One in-memory tree is shared by the whole process. ServerValue.TIMESTAMP becomes the time of
// the write, and listeners are called on the main looper, as Firebase calls them.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final HashMap<String, Object> root = new HashMap<>();
    private final ArrayList<Registration> registrations = new ArrayList<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        // In this stub, any string is split on slashes and accepted. Firebase instead throws a
        // DatabaseException for a path that holds '.', '#', '$', '[' or ']'.
        return new DatabaseReference(this, split(path));
    }

    synchronized void write(List<String> path, Object value) {
        Object stored = normalize(value, System.currentTimeMillis());
        if (path.isEmpty()) {
            root.clear();
            if (stored instanceof Map) {
                root.putAll((Map<String, Object>) stored);
            }
        } else {
            HashMap<String, Object> node = root;
            ArrayList<HashMap<String, Object>> parents = new ArrayList<>();
            for (String part : path.subList(0, path.size() - 1)) {
                parents.add(node);
                Object next = node.get(part);
                if (!(next instanceof HashMap)) {
                    next = new HashMap<String, Object>();
                    node.put(part, next);
                }
                node = (HashMap<String, Object>) next;
            }
            if (stored == null) {
                node.remove(path.get(path.size() - 1));
            } else {
                node.put(path.get(path.size() - 1), stored);
            }
            // Firebase keeps no empty nodes: drop the parents a removal left empty.
            for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                parents.get(i).remove(path.get(i));
                node = parents.get(i);
            }
        }
        for (Registration registration : registrations) {
            if (overlaps(registration.path, path)) {
                Object current = read(registration.path);
                if (current == null ? registration.lastValue != null : !current.equals(registration.lastValue)) {
                    post(registration, current);
                }
            }
        }
    }

    synchronized void addListener(List<String> path, ValueEventListener listener, boolean once) {
        Registration registration = new Registration(path, listener);
        if (!once) {
            registrations.add(registration);
        }
        post(registration, read(path));
    }

    synchronized void removeListener(List<String> path, ValueEventListener listener) {
        Iterator<Registration> iterator = registrations.iterator();
        while (iterator.hasNext()) {
            Registration registration = iterator.next();
            if (registration.listener == listener && registration.path.equals(path)) {
                registration.removed = true;
                iterator.remove();
            }
        }
    }

    private Object read(List<String> path) {
        Object node = root.isEmpty() ? null : root;
        for (String part : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(part) : null;
        }
        return copy(node);
    }

    private void post(final Registration registration, final Object value) {
        registration.lastValue = value;
        final String key = registration.path.isEmpty() ? null : registration.path.get(registration.path.size() - 1);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!registration.removed) {
                    registration.listener.onDataChange(new DataSnapshot(key, value));
                }
            }
        });
    }

    private static boolean overlaps(List<String> a, List<String> b) {
        int shared = Math.min(a.size(), b.size());
        return a.subList(0, shared).equals(b.subList(0, shared));
    }

    static List<String> split(String path) {
        ArrayList<String> parts = new ArrayList<>();
        if (path != null) {
            for (String part : path.split("/")) {
                if (!part.isEmpty()) {
                    parts.add(part);
                }
            }
        }
        return parts;
    }

    /**
     * The stored form of a written value: maps become HashMaps without null or empty children,
     * lists ArrayLists, whole numbers Longs and ServerValue.TIMESTAMP the write time.
     */
    private static Object normalize(Object value, long now) {
        if (ServerValue.TIMESTAMP.equals(value)) {
            return now;
        } else if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue(), now);
                if (child != null) {
                    map.put(String.valueOf(entry.getKey()), child);
                }
            }
            return map.isEmpty() ? null : map;
        } else if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(normalize(item, now));
            }
            return list.isEmpty() ? null : list;
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        } else if (value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        // In this stub, an object of any other class is stored as it is and handed back by
        // reference. Firebase instead converts a plain Java object into a map of its bean
        // properties before storing it.
        return value;
    }

    static Object copy(Object value) {
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
            }
            return map;
        } else if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(copy(item));
            }
            return list;
        }
        return value;
    }

    private static class Registration {
        final List<String> path;
        final ValueEventListener listener;
        Object lastValue;
        boolean removed;

        Registration(List<String> path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }
}
