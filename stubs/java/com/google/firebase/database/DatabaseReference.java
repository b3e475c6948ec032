// Stand-in for the unavailable Firebase Realtime Database reference (written from the app's
// calls): child, push, getKey and the writes, applied to the in-memory tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.Arrays;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(String[] path) {
        super(path);
    }

    public DatabaseReference child(String pathString) {
        if (pathString == null) throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        // Keys with '.', '#', '$', '[' or ']' are accepted here; Firebase throws for them.
        String[] rel = LocalTree.split(pathString);
        String[] p = Arrays.copyOf(path, path.length + rel.length);
        System.arraycopy(rel, 0, p, path.length, rel.length);
        return new DatabaseReference(p);
    }

    public DatabaseReference push() {
        return child(LocalTree.pushId());
    }

    public String getKey() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    public Task<Void> setValue(Object value) {
        return LocalTree.set(path, LocalTree.toNode(value));
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        return LocalTree.update(path, update);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}
