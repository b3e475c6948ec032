// Stand-in for the unavailable Firebase Realtime Database snapshot (written from the app's
// calls): an immutable view of a node; numbers read as Long/Double, objects as HashMap.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;
    private final Query order;

    DataSnapshot(DatabaseReference ref, Object node, Query order) {
        this.ref = ref;
        this.node = node;
        this.order = order;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return node != null;
    }

    /**
     * Gives a HashMap even for a node keyed 0, 1, 2…, which Firebase's getValue() returns as a
     * List.
     */
    public Object getValue() {
        return LocalTree.plain(node);
    }

    public <T> T getValue(Class<T> valueType) {
        return LocalTree.convert(node, valueType);
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), LocalTree.get(node, LocalTree.split(path), 0), null);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        if (node instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) node;
            for (String k : (order != null ? order : ref).sortedKeys(m))
                out.add(new DataSnapshot(ref.child(k), m.get(k), null));
        }
        return out;
    }
}
