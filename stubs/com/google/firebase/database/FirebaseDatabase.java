/*
 * Stand-in for the Firebase Realtime Database: the same JSON tree, held in memory on this machine.
 * Writes replace the branches on their path (copy on write), so a snapshot handed out earlier stays
 * as it was. A value listener is called at once, then after every write that changes the data at
 * its path; listeners run on the calling thread. load() fills the tree from a seed file's JSON.
 */
package com.google.firebase.database;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    /** Maps of String to child (TreeMap, so children come in key order) and String, Number or Boolean leaves; null when empty. */
    private Object root;
    private final List<Map.Entry<String, ValueEventListener>> listeners = new ArrayList<>();
    private long lastPushKey;

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    /** Replaces the whole tree with the given JSON object, and drops every listener. */
    public void load(String json) throws JSONException {
        listeners.clear();
        root = toTree(fromJson(new JSONObject(json)));
    }

    synchronized String pushKey() {
        lastPushKey = Math.max(System.currentTimeMillis(), lastPushKey + 1);
        return "-" + lastPushKey;
    }

    void write(String path, Object value) {
        Object old = root;
        root = put(root, path.isEmpty() ? new String[0] : path.split("/"), 0, toTree(value));
        for (Map.Entry<String, ValueEventListener> listener : new ArrayList<>(listeners)) {
            String at = listener.getKey();
            if (listeners.contains(listener) && !Objects.equals(get(old, at), get(root, at))) {
                listener.getValue().onDataChange(snapshot(at));
            }
        }
    }

    void listen(String path, ValueEventListener listener) {
        listeners.add(new AbstractMap.SimpleEntry<>(path, listener));
        listener.onDataChange(snapshot(path));
    }

    void unlisten(ValueEventListener listener) {
        listeners.removeIf(entry -> entry.getValue() == listener);
    }

    DataSnapshot snapshot(String path) {
        return new DataSnapshot(path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1), get(root, path));
    }

    static Object get(Object node, String path) {
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
            }
        }
        return node;
    }

    /** A copy of node with value at keys[i..]; branches left with no children are gone. */
    private static Object put(Object node, String[] keys, int i, Object value) {
        if (i == keys.length) {
            return value;
        }
        TreeMap<String, Object> map = new TreeMap<>();
        if (node instanceof Map) {
            map.putAll((Map<String, Object>) node);
        }
        Object child = put(map.get(keys[i]), keys, i + 1, value);
        if (child == null) {
            map.remove(keys[i]);
        } else {
            map.put(keys[i], child);
        }
        return map.isEmpty() ? null : map;
    }

    /** A value as the tree holds it: a Map, or an object's public fields, becomes a TreeMap; nulls are left out. */
    private static Object toTree(Object value) {
        // Numbers are kept as given, so an Integer reads back as an Integer; Firebase reads whole
        // numbers back as Long.
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        Map<?, ?> map = value instanceof Map ? (Map<?, ?>) value : fields(value);
        TreeMap<String, Object> tree = new TreeMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object child = toTree(entry.getValue());
            if (child != null) {
                tree.put(String.valueOf(entry.getKey()), child);
            }
        }
        return tree.isEmpty() ? null : tree;
    }

    private static Map<String, Object> fields(Object value) {
        Map<String, Object> map = new HashMap<>();
        try {
            // Only public fields are read; Firebase also maps public getters and honours its
            // annotations.
            for (Field field : value.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    map.put(field.getName(), field.get(value));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
        return map;
    }

    private static Object fromJson(Object json) {
        if (!(json instanceof JSONObject)) {
            return json;
        }
        JSONObject object = (JSONObject) json;
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, fromJson(object.opt(key)));
        }
        return map;
    }
}
