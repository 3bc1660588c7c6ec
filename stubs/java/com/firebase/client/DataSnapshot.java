// Stand-in for the Firebase legacy client: an immutable view of the data at one location.
package com.firebase.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final Firebase ref;
    private final Object node;

    DataSnapshot(Firebase ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    public String getKey() {
        return ref.getKey();
    }

    public Firebase getRef() {
        return ref;
    }

    /** HashMap, ArrayList (keys 0..n), Long, Double, Boolean or String; null when empty. */
    public Object getValue() {
        return Database.export(node);
    }

    /** Map types give the children by key; String and Long convert scalars. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        if (node == null) return null;
        if (Map.class.isAssignableFrom(type) && node instanceof Map) return (T) Database.exportMap(node);
        if (type == String.class && !(node instanceof Map)) return (T) String.valueOf(node);
        if (type == Long.class && node instanceof Number) return (T) (Long) ((Number) node).longValue();
        // Any other class is simply cast, so a bean or an Integer throws ClassCastException here,
        // whereas the Firebase client converts into such classes through Jackson.
        return type.cast(Database.export(node));
    }

    /** The children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> list = new ArrayList<>();
        for (Map.Entry<String, Object> e : Database.children(node).entrySet())
            list.add(new DataSnapshot(ref.child(e.getKey()), e.getValue()));
        return list;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
