// Glue of the Firebase stand-ins (not a library API): loads the database tree and the Auth
// accounts (stubs/data/firebase.json), reads and writes the tree, manages accounts and maps the
// stand-in ID tokens back to uids. Used by the backend stand-in and by tests.
package standin;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.LocalTree;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FirebaseStandIn {
    private static Map<String, JSONObject> accounts;

    private FirebaseStandIn() {}

    /** Replaces the database tree (dropping its listeners) and the accounts. */
    public static synchronized void load(JSONObject database, JSONArray accounts) {
        Map<String, JSONObject> byUid = new LinkedHashMap<>();
        for (int i = 0; accounts != null && i < accounts.length(); i++) {
            JSONObject a = accounts.optJSONObject(i);
            byUid.put(a.optString("uid"), a);
        }
        LocalTree.load(database);
        FirebaseStandIn.accounts = byUid;
    }

    /** Loads firebase.json again (folder: system property standin.data.dir, default stubs/data); signs out. */
    public static synchronized void reset() {
        loadFile();
        FirebaseAuth.resetForTest();
    }

    /** Loads firebase.json once, on the first use, without signing anybody out. */
    public static synchronized void ensureLoaded() {
        if (accounts == null) loadFile();
    }

    private static void loadFile() {
        File file = new File(System.getProperty("standin.data.dir", "stubs/data"), "firebase.json");
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // "now", "now-3d", "now+2h", "now-90m": epoch milliseconds relative to load time.
            Matcher m = Pattern.compile("\"now(?:([+-]\\d+)([dhm]))?\"").matcher(text);
            StringBuffer sb = new StringBuffer();
            long now = System.currentTimeMillis();
            while (m.find()) {
                long unit = m.group(2) == null ? 0 : m.group(2).equals("d") ? 86400000L : m.group(2).equals("h") ? 3600000L : 60000L;
                m.appendReplacement(sb, Long.toString(now + (unit == 0 ? 0 : Long.parseLong(m.group(1)) * unit)));
            }
            JSONObject data = new JSONObject(m.appendTail(sb).toString());
            load(data.optJSONObject("database"), data.optJSONArray("accounts"));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Can't load " + file.getAbsolutePath(), e);
        }
    }

    public static Object read(String path) {
        return LocalTree.read(path);
    }

    public static void write(String path, Object value) {
        LocalTree.write(path, value);
    }

    public static synchronized String createAccount(String email, String password) {
        if (uidForEmail(email) != null) throw new IllegalStateException("E-mail already in use: " + email);
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder uid = new StringBuilder();
        while (uid.length() < 28) uid.append(chars.charAt(random.nextInt(chars.length())));
        try {
            accounts.put(uid.toString(), new JSONObject().put("uid", uid.toString()).put("email", email)
                    .put("password", password).put("disabled", false).put("creationTimestamp", System.currentTimeMillis()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return uid.toString();
    }

    public static synchronized void setDisabled(String uid, boolean disabled) {
        JSONObject a = accounts().get(uid);
        if (a == null) throw new IllegalArgumentException("Unknown uid: " + uid);
        try {
            a.put("disabled", disabled);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The uid of a token from FirebaseUser.getIdToken ("sit.{uid}.{n}"), or null. */
    public static synchronized String uidForIdToken(String token) {
        // Unlike Firebase, which verifies a signed JWT ID token and throws when it is invalid,
        // this accepts any "sit.{uid}.{n}" string naming a loaded account and gives null
        // otherwise.
        if (token == null || !token.startsWith("sit.") || token.lastIndexOf('.') < 4) return null;
        String uid = token.substring(4, token.lastIndexOf('.'));
        return accounts().containsKey(uid) ? uid : null;
    }

    public static synchronized String uidForEmail(String email) {
        for (JSONObject a : accounts().values())
            if (email != null && email.equalsIgnoreCase(a.optString("email"))) return a.optString("uid");
        return null;
    }

    /** Copy of the account {uid, email, password, disabled, creationTimestamp}, or null (for the Auth stand-in). */
    public static synchronized JSONObject account(String uid) {
        JSONObject a = accounts().get(uid);
        try {
            return a == null ? null : new JSONObject(a.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, JSONObject> accounts() {
        ensureLoaded();
        return accounts;
    }
}
