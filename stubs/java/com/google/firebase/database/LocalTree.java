// Stand-in for the unavailable Firebase Realtime Database (written from the app's calls): the
// in-memory JSON tree, its listeners and value mapping. The public statics are glue for
// standin.FirebaseStandIn; the app itself only uses the Firebase-named classes.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

public final class LocalTree {
    private static final Object LOCK = new Object();
    private static Object root;
    private static boolean loaded;
    private static final List<Reg> regs = new ArrayList<>();
    private static final List<Reg> pending = new ArrayList<>();

    private LocalTree() {}

    /** Replaces the whole tree (JSON or plain Java values) and drops every listener. */
    public static void load(Object data) {
        synchronized (LOCK) {
            for (Reg r : regs) r.cancelled = true;
            for (Reg r : pending) r.cancelled = true;
            regs.clear();
            pending.clear();
            root = toNode(data);
            loaded = true;
        }
    }

    /** Plain Java value at a slash path (HashMap/Long/Double/String/Boolean) or null. */
    public static Object read(String path) {
        init();
        synchronized (LOCK) {
            return plain(get(root, split(path), 0));
        }
    }

    /** Sets (null removes) like a client write, notifying listeners. */
    public static void write(String path, Object value) {
        set(split(path), toNode(value));
    }

    private static void init() {
        if (!loaded) standin.FirebaseStandIn.ensureLoaded();
    }

    // ---- paths and nodes ----

    static String[] split(String path) {
        // Only null is rejected: segments containing '.', '#', '$', '[' or ']' pass, where
        // Firebase throws DatabaseException for such paths.
        if (path == null) throw new NullPointerException("path");
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        return out.toArray(new String[0]);
    }

    static Object get(Object node, String[] path, int from) {
        for (int i = from; i < path.length && node != null; i++)
            node = node instanceof Map ? ((Map<?, ?>) node).get(path[i]) : null;
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object setIn(Object node, String[] path, int i, Object value) {
        if (i == path.length) return value;
        Map<String, Object> m = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        Object child = setIn(m.get(path[i]), path, i + 1, value);
        if (child == null) m.remove(path[i]); else m.put(path[i], child);
        return m.isEmpty() ? null : m;
    }

    /** Converts a written value the way Firebase stores it: Long/Double/String/Boolean/HashMap. */
    @SuppressWarnings("unchecked")
    static Object toNode(Object o) {
        if (o == null || o == JSONObject.NULL) return null;
        if (o instanceof String || o instanceof Boolean) return o;
        if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.0E15 ? (Object) (long) d : (Object) d;
        }
        if (o instanceof Number) return ((Number) o).longValue();
        // Firebase's mapper rejects Character values; here they become one-letter strings.
        if (o instanceof Character) return o.toString();
        if (o instanceof Enum) return ((Enum<?>) o).name();
        Map<String, Object> m = new HashMap<>();
        if (o instanceof Map) {
            // Non-String keys are turned into strings with String.valueOf, where Firebase's mapper
            // rejects maps with non-string keys.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) putNode(m, String.valueOf(e.getKey()), e.getValue());
        } else if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            for (Iterator<String> it = j.keys(); it.hasNext(); ) { String k = it.next(); putNode(m, k, j.opt(k)); }
        } else if (o instanceof JSONArray) {
            JSONArray a = (JSONArray) o;
            for (int i = 0; i < a.length(); i++) putNode(m, String.valueOf(i), a.opt(i));
        } else if (o instanceof Collection) {
            int i = 0;
            for (Object v : (Collection<?>) o) putNode(m, String.valueOf(i++), v);
        } else {
            for (Field f : o.getClass().getFields())
                if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers()))
                    try { putNode(m, f.getName(), f.get(o)); } catch (IllegalAccessException ignored) { }
            for (Method g : o.getClass().getMethods()) {
                String n = g.getName();
                int p = n.startsWith("get") ? 3 : n.startsWith("is") ? 2 : 0;
                if (p == 0 || n.length() == p || g.getParameterCount() > 0 || Modifier.isStatic(g.getModifiers())
                        || g.getDeclaringClass() == Object.class) continue;
                try {
                    putNode(m, Character.toLowerCase(n.charAt(p)) + n.substring(p + 1), g.invoke(o));
                } catch (ReflectiveOperationException ignored) { }
            }
        }
        return m.isEmpty() ? null : m;
    }

    private static void putNode(Map<String, Object> m, String k, Object v) {
        Object n = toNode(v);
        if (n != null) m.put(k, n);
    }

    /** Deep copy with HashMap for objects, as DataSnapshot.getValue() gives. */
    static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        HashMap<String, Object> m = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) m.put((String) e.getKey(), plain(e.getValue()));
        return m;
    }

    /** getValue(Class): String, Boolean, numbers, Map or a class with public fields/setters. */
    @SuppressWarnings("unchecked")
    static <T> T convert(Object v, Class<T> c) {
        if (v == null) return null;
        if (c == Object.class || Map.class.isAssignableFrom(c)) return (T) plain(v);
        if (c == String.class || c == Boolean.class || c == boolean.class) {
            if (c == String.class ? v instanceof String : v instanceof Boolean) return (T) v;
            throw mismatch(v, c);
        }
        if (c.isPrimitive() || Number.class.isAssignableFrom(c)) {
            if (!(v instanceof Number)) throw mismatch(v, c);
            Number n = (Number) v;
            // intValue wraps a Long outside the int range silently, where Firebase's mapper throws
            // for it.
            if (c == Integer.class || c == int.class) return (T) Integer.valueOf(n.intValue());
            if (c == Long.class || c == long.class) return (T) Long.valueOf(n.longValue());
            if (c == Double.class || c == double.class) return (T) Double.valueOf(n.doubleValue());
            if (c == Float.class || c == float.class) return (T) Float.valueOf(n.floatValue());
            throw mismatch(v, c);
        }
        if (!(v instanceof Map)) throw mismatch(v, c);
        try {
            Constructor<T> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            T bean = k.newInstance();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                String name = (String) e.getKey();
                Method setter = null;
                for (Method m : c.getMethods())
                    if (m.getParameterCount() == 1 && m.getName().equals("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1)))
                        setter = m;
                if (setter != null) {
                    setter.invoke(bean, convert(e.getValue(), setter.getParameterTypes()[0]));
                    continue;
                }
                try {
                    Field f = c.getField(name);
                    if (!Modifier.isStatic(f.getModifiers())) f.set(bean, convert(e.getValue(), f.getType()));
                } catch (NoSuchFieldException ignored) { }
            }
            return bean;
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException("Class " + c.getName() + " can't be built from the database value", ex);
        }
    }

    private static RuntimeException mismatch(Object v, Class<?> c) {
        // This is a plain RuntimeException, where Firebase throws DatabaseException with this kind
        // of message, so a catch of DatabaseException does not match it.
        return new RuntimeException("Failed to convert value of type " + v.getClass().getName() + " to " + c.getName());
    }

    // ---- push ids: 8 chars of time, 12 random chars, chronological ----

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static long lastPushTime;
    private static final int[] lastRandom = new int[12];

    static synchronized String pushId() {
        long now = System.currentTimeMillis();
        if (now <= lastPushTime) {
            now = lastPushTime;
            int i = 11;
            while (i >= 0 && lastRandom[i] == 63) lastRandom[i--] = 0;
            if (i >= 0) lastRandom[i]++;
        } else {
            for (int i = 0; i < 12; i++) lastRandom[i] = RANDOM.nextInt(64);
        }
        lastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--) { id[i] = PUSH_CHARS.charAt((int) (now % 64)); now /= 64; }
        for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        return new String(id);
    }

    // ---- writes ----

    static Task<Void> set(String[] path, Object node) {
        init();
        List<Event> events;
        synchronized (LOCK) {
            Object before = root;
            root = setIn(root, path, 0, node);
            serverTriggers(before);
            events = changes();
        }
        post(events);
        // The returned Task is already complete here, as it also is in update; Firebase's Task
        // completes only when the server acknowledges the write.
        return Tasks.forResult(null);
    }

    static Task<Void> update(String[] base, Map<String, Object> values) {
        init();
        List<Event> events;
        synchronized (LOCK) {
            Object before = root;
            for (Map.Entry<String, Object> e : values.entrySet()) {
                String[] rel = split(e.getKey());
                String[] path = Arrays.copyOf(base, base.length + rel.length);
                System.arraycopy(rel, 0, path, base.length, rel.length);
                root = setIn(root, path, 0, toNode(e.getValue()));
            }
            serverTriggers(before);
            events = changes();
        }
        post(events);
        return Tasks.forResult(null);
    }

    /** Counter writes of the server's triggers (standin.ServerTriggers), applied with the write. */
    private static void serverTriggers(Object before) {
        for (Map.Entry<String, Object> w : standin.ServerTriggers.writes(before, root).entrySet()) root = setIn(root, split(w.getKey()), 0, toNode(w.getValue()));
    }

    // ---- listeners ----

    static final class Reg {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        final boolean single;
        boolean cancelled, fresh = true;
        Object lastNode, lastResult;
        List<String> lastKeys = new ArrayList<>();

        Reg(Query query, ValueEventListener value, ChildEventListener child, boolean single) {
            this.query = query;
            this.value = value;
            this.child = child;
            this.single = single;
        }
    }

    static final class Event {
        final Reg reg;
        final char kind; // v value, a added, c changed, r removed, m moved
        final DataSnapshot snapshot;
        final String prev;

        Event(Reg reg, char kind, DataSnapshot snapshot, String prev) {
            this.reg = reg;
            this.kind = kind;
            this.snapshot = snapshot;
            this.prev = prev;
        }

        void fire() {
            if (reg.cancelled) return;
            switch (kind) {
                case 'v': reg.value.onDataChange(snapshot); break;
                case 'a': reg.child.onChildAdded(snapshot, prev); break;
                case 'c': reg.child.onChildChanged(snapshot, prev); break;
                case 'r': reg.child.onChildRemoved(snapshot); break;
                default: reg.child.onChildMoved(snapshot, prev);
            }
        }
    }

    /**
     * No security rules are applied, so onCancelled is never called, unlike Firebase, which
     * cancels a listener whose read is denied.
     */
    static void add(Query q, ValueEventListener v, ChildEventListener c, boolean single) {
        if (v == null && c == null) throw new NullPointerException("listener must not be null");
        init();
        synchronized (LOCK) {
            pending.add(new Reg(q, v, c, single));
            if (pending.size() > 1) return;
        }
        // Initial events of everything added in this turn: child events before value events.
        new Handler(Looper.getMainLooper()).post(LocalTree::flush);
    }

    private static void flush() {
        List<Event> children = new ArrayList<>(), values = new ArrayList<>();
        synchronized (LOCK) {
            for (Reg r : pending) if (r.child != null) diff(r, children, values);
            for (Reg r : pending) if (r.value != null) diff(r, children, values);
            for (Reg r : pending) if (!r.single) regs.add(r);
            pending.clear();
        }
        children.addAll(values);
        for (Event e : children) e.fire();
    }

    static void remove(String[] path, Object listener) {
        synchronized (LOCK) {
            for (List<Reg> list : Arrays.asList(regs, pending))
                for (Iterator<Reg> it = list.iterator(); it.hasNext(); ) {
                    Reg r = it.next();
                    if ((r.value == listener || r.child == listener) && Arrays.equals(r.query.path, path)) {
                        r.cancelled = true;
                        it.remove();
                    }
                }
        }
    }

    private static List<Event> changes() {
        List<Event> children = new ArrayList<>(), values = new ArrayList<>();
        for (Reg r : regs) diff(r, children, values);
        children.addAll(values);
        return children;
    }

    private static void post(List<Event> events) {
        if (!events.isEmpty())
            new Handler(Looper.getMainLooper()).post(() -> { for (Event e : events) e.fire(); });
    }

    @SuppressWarnings("unchecked")
    private static void diff(Reg r, List<Event> children, List<Event> values) {
        Object node = get(root, r.query.path, 0);
        if (!r.fresh && node == r.lastNode) return;
        Query q = r.query;
        Object result = q.result(node);
        r.lastNode = node;
        if (r.value != null) {
            if (r.fresh || !Objects.equals(result, r.lastResult))
                values.add(new Event(r, 'v', new DataSnapshot(q.ref(), result, q), null));
        } else {
            Map<String, Object> before = r.lastResult instanceof Map ? (Map<String, Object>) r.lastResult : new HashMap<>();
            Map<String, Object> after = result instanceof Map ? (Map<String, Object>) result : new HashMap<>();
            List<String> keys = q.sortedKeys(after);
            DatabaseReference ref = q.ref();
            for (String k : r.lastKeys)
                if (!after.containsKey(k)) children.add(new Event(r, 'r', new DataSnapshot(ref.child(k), before.get(k), null), null));
            for (int i = 0; i < keys.size(); i++) {
                String k = keys.get(i), prev = i > 0 ? keys.get(i - 1) : null;
                if (!before.containsKey(k))
                    children.add(new Event(r, 'a', new DataSnapshot(ref.child(k), after.get(k), null), prev));
            }
            for (int i = 0; i < keys.size(); i++) {
                String k = keys.get(i), prev = i > 0 ? keys.get(i - 1) : null;
                if (!before.containsKey(k) || Objects.equals(before.get(k), after.get(k))) continue;
                int old = r.lastKeys.indexOf(k);
                DataSnapshot s = new DataSnapshot(ref.child(k), after.get(k), null);
                if (!Objects.equals(prev, old > 0 ? r.lastKeys.get(old - 1) : null)) children.add(new Event(r, 'm', s, prev));
                children.add(new Event(r, 'c', s, prev));
            }
            r.lastKeys = keys;
        }
        r.lastResult = result;
        r.fresh = false;
    }
}
