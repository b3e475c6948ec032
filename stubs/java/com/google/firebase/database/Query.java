// Stand-in for the unavailable Firebase Realtime Database Query (written from the app's calls):
// orderByChild, equalTo, endAt, limitToLast and the listener methods over the in-memory tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Query {
    final String[] path;
    private String[] orderChild;
    private boolean hasStart, hasEnd, limitLast;
    private Object startValue, endValue;
    private String startKey, endKey;
    private int limit;

    Query(String[] path) {
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(path);
        q.orderChild = orderChild;
        q.hasStart = hasStart;
        q.hasEnd = hasEnd;
        q.limitLast = limitLast;
        q.startValue = startValue;
        q.endValue = endValue;
        q.startKey = startKey;
        q.endKey = endKey;
        q.limit = limit;
        return q;
    }

    /**
     * A second call here simply replaces the earlier ordering, whereas Firebase throws
     * IllegalArgumentException when a query already has an orderBy.
     */
    public Query orderByChild(String child) {
        Query q = copy();
        q.orderChild = LocalTree.split(child);
        return q;
    }

    /**
     * Here equalTo may follow endAt and just overwrites both bounds, whereas Firebase throws
     * IllegalArgumentException when equalTo is combined with startAt or endAt, or a bound is set
     * twice.
     */
    public Query equalTo(boolean value) {
        Query q = copy();
        q.hasStart = q.hasEnd = true;
        q.startValue = q.endValue = value;
        q.startKey = q.endKey = null;
        return q;
    }

    public Query endAt(double value, String key) {
        Query q = copy();
        q.hasEnd = true;
        q.endValue = LocalTree.toNode(value);
        q.endKey = key;
        return q;
    }

    /**
     * The argument is not checked, so a limit of zero or less leaves the query unlimited, because
     * hasParams and result only test limit > 0. Firebase throws IllegalArgumentException for a
     * non-positive limit and for a second limit.
     */
    public Query limitToLast(int limit) {
        Query q = copy();
        q.limit = limit;
        q.limitLast = true;
        return q;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        LocalTree.add(this, listener, null, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        LocalTree.add(this, listener, null, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        LocalTree.add(this, null, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        LocalTree.remove(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        LocalTree.remove(path, listener);
    }

    DatabaseReference ref() {
        return new DatabaseReference(path);
    }

    private boolean hasParams() {
        return orderChild != null || hasStart || hasEnd || limit > 0;
    }

    /** The node a value listener on this query sees: the whole node, or the matching children. */
    @SuppressWarnings("unchecked")
    Object result(Object node) {
        if (!hasParams()) return node;
        if (!(node instanceof Map)) return null;
        Map<String, Object> m = (Map<String, Object>) node;
        List<String> keys = new ArrayList<>();
        for (String k : sortedKeys(m)) {
            Object v = index(m.get(k));
            if (hasStart && (compareValues(v, startValue) < 0
                    || startKey != null && compareValues(v, startValue) == 0 && compareKeys(k, startKey) < 0)) continue;
            if (hasEnd && (compareValues(v, endValue) > 0
                    || endKey != null && compareValues(v, endValue) == 0 && compareKeys(k, endKey) > 0)) continue;
            keys.add(k);
        }
        if (limit > 0 && keys.size() > limit)
            keys = limitLast ? keys.subList(keys.size() - limit, keys.size()) : keys.subList(0, limit);
        Map<String, Object> out = new java.util.HashMap<>();
        for (String k : keys) out.put(k, m.get(k));
        return out.isEmpty() ? null : out;
    }

    private Object index(Object child) {
        return orderChild == null ? null : LocalTree.get(child, orderChild, 0);
    }

    /** Children in query order: by the ordering child's value, then by key. */
    List<String> sortedKeys(Map<String, Object> m) {
        List<String> keys = new ArrayList<>(m.keySet());
        keys.sort((a, b) -> {
            int c = compareValues(index(m.get(a)), index(m.get(b)));
            return c != 0 ? c : compareKeys(a, b);
        });
        return keys;
    }

    /** Firebase order: null, false, true, numbers, strings, objects. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof String ? 3 : 4;
    }

    /** Keys that are 32-bit integers come first in numeric order, then the rest as strings. */
    static int compareKeys(String a, String b) {
        Integer ia = asInt(a), ib = asInt(b);
        if (ia != null && ib != null) return ia.compareTo(ib);
        if (ia != null || ib != null) return ia != null ? -1 : 1;
        return a.compareTo(b);
    }

    private static Integer asInt(String k) {
        if (!k.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long l = Long.parseLong(k);
        return l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? (int) l : null;
    }
}
