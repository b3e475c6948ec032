// Stand-in helper of standin.Backend (the app's REST server, not rebuilt): its JSON store (stubs/data/backend.json
// plus what the app sends), the dates the app reads, and the glue to standin.FirebaseStandIn.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.BackendHttp.Fail;

final class BackendStore {

    static final ZoneId ZONE = ZoneId.of("Europe/Madrid");
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static JSONObject db;

    private BackendStore() {}

    static File dataDir() {
        return new File(System.getProperty("standin.data.dir", "stubs/data"));
    }

    /** backend.json with its relative dates resolved. */
    static JSONObject readData() {
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(dataDir(), "backend.json").toPath()), StandardCharsets.UTF_8));
            resolveDates(data);
            return data;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Backend stand-in data: " + e, e);
        }
    }

    // ---------------------------------------------------------------- dates

    private static final Pattern RELATIVE = Pattern.compile("now(?:([+-]\\d+)([dhm]))?(?:@(date|iso|ms))?");

    /** Data strings like "now-3d", "now+2h@iso", "now@date", "now-1h@ms" become dates relative to the load time. */
    private static void resolveDates(Object node) throws JSONException {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String key = it.next();
                Object v = o.get(key);
                if (v instanceof String && RELATIVE.matcher((String) v).matches()) o.put(key, relative((String) v));
                else resolveDates(v);
            }
        } else if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) resolveDates(a.get(i));
        }
    }

    private static String relative(String spec) {
        Matcher m = RELATIVE.matcher(spec);
        m.matches();
        long ms = System.currentTimeMillis();
        if (m.group(1) != null) {
            long unit = m.group(2).equals("d") ? 86_400_000L : m.group(2).equals("h") ? 3_600_000L : 60_000L;
            ms += Long.parseLong(m.group(1)) * unit;
        }
        String format = m.group(3) == null ? "" : m.group(3);
        Instant at = Instant.ofEpochMilli(ms - ms % 1000);
        switch (format) {
            case "date": return DATE.format(at.atZone(ZoneOffset.UTC));
            case "iso": return at.toString();
            case "ms": return String.valueOf(ms);
            default: return dateTime(ms);
        }
    }

    static String dateTime(long ms) {
        return DATE_TIME.format(Instant.ofEpochMilli(ms).atZone(ZONE));
    }

    static LocalDateTime localDateTime(String s) {
        try {
            return LocalDateTime.parse(s, DATE_TIME);
        } catch (java.time.format.DateTimeParseException e) {
            throw new Fail(422, "Fecha no válida: " + s);
        }
    }

    static long parseDateTime(String s) {
        return localDateTime(s).atZone(ZONE).toInstant().toEpochMilli();
    }

    // ---------------------------------------------------------------- JSON helpers

    static JSONObject o(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    static JSONObject ok() {
        return o("success", true);
    }

    static JSONObject data(Object value) {
        return o("success", true, "data", value);
    }

    static JSONArray table(String name) throws JSONException {
        if (!db.has(name)) db.put(name, new JSONArray());
        return db.getJSONArray(name);
    }

    static List<JSONObject> rows(String name) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray a = table(name);
        for (int i = 0; i < a.length(); i++) list.add(a.getJSONObject(i));
        return list;
    }

    static JSONObject byId(String name, Object id) throws JSONException {
        if (id == null || id == JSONObject.NULL) return null;
        for (JSONObject row : rows(name)) if (String.valueOf(row.opt("id")).equals(String.valueOf(id))) return row;
        return null;
    }

    static JSONObject found(String name, Object id) throws JSONException {
        JSONObject row = byId(name, id);
        if (row == null) throw new Fail(404, "No existe " + name + " " + id);
        return row;
    }

    static void delete(String name, JSONObject row) throws JSONException {
        JSONArray a = table(name);
        for (int i = 0; i < a.length(); i++) if (a.get(i) == row) a.remove(i);
    }

    static int nextId(String name) throws JSONException {
        int max = 0;
        for (JSONObject row : rows(name)) max = Math.max(max, row.optInt("id"));
        return max + 1;
    }

    /** A string for fields the app reads with getString: never JSON null. */
    static String str(JSONObject o, String key) {
        return o == null || o.isNull(key) ? "" : o.optString(key);
    }

    static Object nul(JSONObject o, String key) {
        return o == null || o.isNull(key) ? null : o.opt(key);
    }

    static String flag(boolean b) {
        return b ? "1" : "0";
    }

    static JSONObject users() throws JSONException {
        if (!db.has("users")) db.put("users", new JSONObject());
        return db.getJSONObject("users");
    }

    static JSONObject user(String uid) throws JSONException {
        return uid == null ? null : users().optJSONObject(uid);
    }

    // ---------------------------------------------------------------- Firebase glue

    /** Plain Java value for FirebaseStandIn (HashMap, ArrayList, Long, Double, String, Boolean, null). */
    static Object plain(Object v) throws JSONException {
        if (v == null || v == JSONObject.NULL) return null;
        if (v instanceof Integer || v instanceof Short) return ((Number) v).longValue();
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            HashMap<String, Object> m = new HashMap<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                if (!o.isNull(k)) m.put(k, plain(o.get(k)));
            }
            return m;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            ArrayList<Object> l = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) l.add(plain(a.get(i)));
            return l;
        }
        return v;
    }

    /** Merges values into the Firebase node at path (created when create is true). */
    @SuppressWarnings("unchecked")
    static void fbMerge(String path, JSONObject values, boolean create) throws JSONException {
        Object current = FirebaseStandIn.read(path);
        if (!(current instanceof Map) && !create) return;
        HashMap<String, Object> node = current instanceof Map ? new HashMap<>((Map<String, Object>) current) : new HashMap<>();
        for (Iterator<String> it = values.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = plain(values.get(k));
            if (v == null) node.remove(k);
            else node.put(k, v);
        }
        FirebaseStandIn.write(path, node);
    }

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A key shaped like a Firebase push id (sorts by time). */
    static String pushKey() {
        char[] key = new char[20];
        long now = System.currentTimeMillis();
        for (int i = 7; i >= 0; i--, now /= 64) key[i] = PUSH_CHARS.charAt((int) (now % 64));
        // Each key gets 12 fresh random characters, so two keys made in the same millisecond sort
        // in random order. Firebase's own push id generator instead reuses the previous key's
        // random part, incremented by one, when the time has not changed, which keeps such keys in
        // creation order.
        for (int i = 8; i < 20; i++) key[i] = PUSH_CHARS.charAt(RANDOM.nextInt(64));
        return new String(key);
    }
}
