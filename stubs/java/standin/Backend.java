// Stand-in for the app's own REST server (not rebuilt), written from the app's API calls: a JDK HttpServer on
// 127.0.0.1:18080 answering the routes the api/*.java classes call (under /api/) and the web-base routes
// and pages (under /), in the JSON shapes those classes parse. Data comes from stubs/data/backend.json and from
// what the app sends; accounts and the Realtime Database live in standin.FirebaseStandIn.
package standin;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import standin.BackendHttp.Fail;
import standin.BackendHttp.Handler;
import standin.BackendHttp.Req;
import standin.BackendHttp.Res;
import standin.BackendHttp.Route;

import static standin.BackendStore.*;

public final class Backend {

    public static final int PORT = 18080;
    static final String WEB = "http://app-site.example:18080/";
    private static final int LIVE = 2;

    private static final Object LOCK = new Object();
    private static final List<Route> ROUTES = new ArrayList<>();
    private static HttpServer server;
    private static ScheduledExecutorService timer;

    private Backend() {}

    public static synchronized void start() {
        if (server != null) return;
        try {
            if (db == null) load();
            FirebaseStandIn.ensureLoaded();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("betting-app.example"), PORT), 0);
            server.createContext("/", ex -> BackendHttp.handle(ex, ROUTES, LOCK));
            server.setExecutor(Executors.newCachedThreadPool(daemon("backend-standin")));
            server.start();
        } catch (IOException e) {
            throw new IllegalStateException("Backend stand-in: " + e, e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static synchronized void reset() {
        load();
        FirebaseStandIn.reset();
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    private static File uploadsDir() {
        return new File(System.getProperty("standin.storage.dir", "target/storage"), "backend");
    }

    private static void load() {
        JSONObject loaded = readData();
        synchronized (LOCK) {
            db = loaded;
            if (timer != null) timer.shutdownNow();
            timer = Executors.newSingleThreadScheduledExecutor(daemon("backend-standin-cron"));
        }
    }

    private static void on(String method, String path, Handler handler) {
        ROUTES.add(new Route(method, path, handler));
    }

    private static JSONObject me(Req r) throws JSONException {
        JSONObject u = user(r.uid());
        if (u == null) throw new Fail(404, "Usuario desconocido");
        return u;
    }

    private static JSONObject myTipster(Req r) throws JSONException {
        JSONObject t = me(r).optJSONObject("tipster");
        if (t == null) throw new Fail(403, "Solo para tipsters");
        return t;
    }

    private static String uidOfTipster(String key, Object value) throws JSONException {
        for (Iterator<String> it = users().keys(); it.hasNext(); ) {
            String uid = it.next();
            JSONObject u = users().getJSONObject(uid);
            JSONObject t = u.optJSONObject("tipster");
            Object v = key.equals("alias") ? u.opt("alias") : t == null ? null : t.opt(key);
            if (t != null && String.valueOf(v).equals(String.valueOf(value))) return uid;
        }
        return null;
    }

    private static boolean premium(JSONObject tipster) {
        return tipster != null && tipster.optInt("tipster_type_id") >= 2;
    }

    private static boolean active(JSONObject sub, long now) {
        String end = str(sub, "endDate");
        return end.isEmpty() || end.equals("null") || parseDateTime(end) > now;
    }

    // ---------------------------------------------------------------- shapes the API classes parse

    private static JSONObject channelJson(JSONObject c) throws JSONException {
        JSONObject j = o("id", c.getInt("id"), "image", nul(c, "image"), "name", str(c, "name"),
                "description", str(c, "description"), "is_premium", c.optBoolean("is_premium"));
        if (c.optBoolean("is_premium")) j.put("prices", c.optJSONArray("prices") == null ? new JSONArray() : c.getJSONArray("prices"));
        return j;
    }

    private static JSONObject promoJson(JSONObject p) throws JSONException {
        JSONArray channels = new JSONArray();
        JSONArray ids = p.optJSONArray("channels");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject c = byId("channels", ids.get(i));
            if (c != null) channels.put(o("id", c.getInt("id"), "image", str(c, "image"), "name", str(c, "name"), "description", str(c, "description")));
        }
        return o("id", p.getInt("id"), "code", p.getString("code"), "is_active", p.optBoolean("is_active"),
                "is_public", p.optBoolean("is_public"), "discount_percent", p.optDouble("discount_percent"),
                "is_only_new_users", p.optBoolean("is_only_new_users"), "is_limit_channels", channels.length() > 0,
                "max_uses", nul(p, "max_uses"), "max_uses_per_user", nul(p, "max_uses_per_user"),
                "expiration_date", nul(p, "expiration_date"), "created_at", nul(p, "created_at"),
                "updated_at", nul(p, "updated_at"), "channels", channels);
    }

    private static JSONObject typeJson(JSONObject t) {
        return o("id", t.optInt("id"), "description", str(t, "description"), "image", str(t, "image"),
                "imageSquare", str(t, "imageSquare"), "order", t.optInt("order"),
                "promotionYield", t.optDouble("promotionYield", 0), "picks", t.optInt("picks"));
    }

    private static JSONObject tipsterItem(String uid, JSONObject u) throws JSONException {
        JSONObject t = u.getJSONObject("tipster");
        JSONObject sport = byId("sports", t.opt("sport_id"));
        JSONObject type = byId("tipsterPremiumTypes", nul(t, "tipster_premium_type_id"));
        JSONObject item = o("uid", uid, "name", str(u, "name"), "alias", str(u, "alias"), "image", str(u, "image"),
                "bannerImage", str(u, "banner_image"), "sportId", t.optInt("sport_id"), "sportName", str(sport, "name"),
                "sportImage", str(sport, "image"), "sportColor", str(sport, "color"), "isPremium", premium(t),
                "tipsterPremiumTypeId", nul(t, "tipster_premium_type_id"), "tipsterPremiumTypeImage", str(type, "image"));
        JSONObject stats = t.optJSONObject("stats");
        for (Iterator<String> it = stats == null ? new ArrayList<String>().iterator() : stats.keys(); it.hasNext(); ) {
            String k = it.next();
            item.put(k, stats.get(k));
        }
        // The newest stored picks first, then the older history of the data file.
        List<Integer> states = new ArrayList<>();
        List<JSONObject> picks = picksOf(uid);
        for (JSONObject p : picks) states.add(p.optInt("state"));
        JSONArray history = t.optJSONArray("last10");
        for (int i = 0; history != null && i < history.length(); i++) states.add(history.getInt(i));
        for (int i = 0; i < 10; i++) item.put("pick_status_" + (i + 1), i < states.size() ? states.get(i) : 0);
        return item;
    }

    private static List<JSONObject> picksOf(String uid) throws JSONException {
        List<JSONObject> picks = new ArrayList<>();
        for (JSONObject p : rows("picks")) if (uid.equals(p.optString("tipster"))) picks.add(p);
        picks.sort(Comparator.comparing((JSONObject p) -> str(p, "createdDate")).reversed());
        return picks;
    }

    private static JSONObject pickJson(JSONObject p) throws JSONException {
        JSONObject owner = user(p.optString("tipster"));
        JSONObject sport = byId("sports", p.opt("sport"));
        JSONObject bookie = byId("bookies", p.opt("bookie"));
        return o("id", p.getInt("id"), "argument", str(p, "argument"), "locale", p.optString("locale", "es"),
                "bookie", str(bookie, "name"), "competition", str(p, "competition"), "event", str(p, "event"),
                "image", str(p, "image"), "odds", str(p, "odds"), "pick", str(p, "pick"), "profit", str(p, "profit"),
                "stake", str(p, "stake"), "state", p.optInt("state", 1), "bookieAffiliationLink", str(bookie, "affiliationLink"),
                "createdDate", str(p, "createdDate"), "date", str(p, "date"), "tipsterSportColor", str(sport, "color"),
                "tipsterSportId", sport == null ? 0 : sport.getInt("id"), "tipsterSportImage", str(sport, "image"),
                "tipsterUID", p.optString("tipster"), "tipsterName", str(owner, "name"));
    }

    /** The pick as a channel message's "pick" node (models/Pick.java reads it from the database). */
    private static JSONObject pickNode(JSONObject p) throws JSONException {
        JSONObject owner = user(p.optString("tipster"));
        JSONObject sport = byId("sports", p.opt("sport"));
        JSONObject bookie = byId("bookies", p.opt("bookie"));
        return o("id", p.getInt("id"), "argument", str(p, "argument"), "locale", p.optString("locale", "es"),
                "bookie", str(bookie, "name"), "bookieId", p.optInt("bookie"), "competition", str(p, "competition"),
                "event", str(p, "event"), "image", str(p, "image"), "odds", str(p, "odds"), "pick", str(p, "pick"),
                "profit", str(p, "profit"), "stake", str(p, "stake"), "state", p.optInt("state", 1),
                "date", parseDateTime(p.getString("createdDate")), "eventDate", parseDateTime(p.getString("date")),
                "isLive", p.optInt("time") == LIVE, "tipsterAlias", str(owner, "alias"), "tipsterImage", str(owner, "image"),
                "tipsterName", str(owner, "name"), "tipsterSportColor", str(sport, "color"), "tipsterSportImage", str(sport, "image"),
                "tipsterSportId", sport == null ? 0 : sport.getInt("id"), "tipsterUID", p.optString("tipster"));
    }

    private static JSONObject invoiceJson(JSONObject i) throws JSONException {
        JSONObject c = byId("channels", i.opt("channelId"));
        return o("id", i.getInt("id"), "documentNumber", str(i, "number"), "date", str(i, "date"),
                "channelName", str(c, "name"), "total", i.optDouble("total"),
                "downloadUrl", WEB + "account/invoices/" + i.getInt("id") + "/download");
    }

    private static JSONObject subscriptionJson(JSONObject s) throws JSONException {
        JSONObject c = byId("channels", s.opt("channelId"));
        JSONObject owner = c == null ? null : user(c.optString("owner"));
        return o("type", s.optInt("type"), "id", s.getInt("id"), "tipsterAlias", str(owner, "alias"),
                "channelId", s.optInt("channelId"), "channelName", str(c, "name"), "channelImage", str(c, "image"),
                "isPremium", c != null && c.optBoolean("is_premium"), "isOfficial", c != null && c.optBoolean("is_official"),
                "startDate", str(s, "startDate"), "endDate", str(s, "endDate"));
    }

    /** tipster-basic-data/{uid}: from the backend user, or from users/{uid}/userData for others. */
    @SuppressWarnings("unchecked")
    private static JSONObject basicData(String uid) throws JSONException {
        JSONObject u = user(uid);
        if (u == null) {
            Object fb = FirebaseStandIn.read("users/" + uid + "/userData");
            if (!(fb instanceof Map)) throw new Fail(404, "Usuario desconocido");
            Map<String, Object> m = (Map<String, Object>) fb;
            u = o("name", m.get("name"), "alias", m.get("alias"), "image", m.get("image"),
                    "translations_locale", "es", "datetime_zone", ZONE.getId());
        }
        JSONObject t = u.optJSONObject("tipster");
        JSONObject d = o("alias", str(u, "alias"), "image", str(u, "image"), "name", str(u, "name"),
                "sport", String.valueOf(t == null ? 0 : t.optInt("sport_id")),
                "hasPublicProfile", flag(t != null && t.optBoolean("is_public") && t.optBoolean("is_active")),
                "active", flag(t != null && t.optBoolean("is_active")), "isPublic", flag(t != null && t.optBoolean("is_public")),
                "translations_locale", u.optString("translations_locale", "es"), "datetime_zone", u.optString("datetime_zone", ZONE.getId()),
                "isTipster", t != null, "isPremium", premium(t),
                "show_toast_can_apply_to_premium", u.optBoolean("show_toast_can_apply_to_premium"),
                "show_toast_promoted_to_premium", u.optBoolean("show_toast_promoted_to_premium"));
        if (t != null) {
            d.put("tipsterId", t.optInt("id"));
            d.put("isPublishPastPicksEnabled", t.optBoolean("is_publish_past_picks_enabled"));
        }
        return data(d);
    }

    private static final String[] TIPSTER_FIELDS = {"id", "sport_id", "tipster_type_id", "is_active", "is_public",
            "is_publish_past_picks_enabled", "twitter_url", "telegram_url", "instagram_url", "facebook_url",
            "tipster_premium_type_id", "computed_tipster_premium_type_id", "is_pending_tipster_premium_promotion"};
    private static final String[] SERVICE_FIELDS = {"service_description_service", "service_description_picks",
            "service_description_stake", "service_description_market", "service_description_publishing_time"};

    private static JSONObject myAccount(Req r) throws JSONException {
        String uid = r.uid();
        JSONObject u = me(r);
        JSONObject userJson = o("uid", uid, "banner_image", str(u, "banner_image"), "image", str(u, "image"),
                "name", str(u, "name"), "alias", str(u, "alias"), "translations_locale", u.optString("translations_locale", "es"),
                "datetime_zone", u.optString("datetime_zone", ZONE.getId()), "is_tipster", u.has("tipster"),
                "country_id", nul(u, "country_id"), "communications_consent", u.optBoolean("communications_consent"));
        JSONObject result = o("user", userJson);
        JSONObject t = u.optJSONObject("tipster");
        if (t != null) {
            JSONObject tj = o("is_premium", premium(t));
            for (String k : TIPSTER_FIELDS) tj.put(k, t.has(k) ? t.get(k) : JSONObject.NULL);
            if ("true".equals(r.p("biography"))) tj.put("biography", t.has("biography") ? t.get("biography") : JSONObject.NULL);
            if ("true".equals(r.p("service"))) for (String k : SERVICE_FIELDS) tj.put(k, t.has(k) ? t.get(k) : JSONObject.NULL);
            JSONObject type = byId("tipsterPremiumTypes", nul(t, "tipster_premium_type_id"));
            JSONObject computed = byId("tipsterPremiumTypes", nul(t, "computed_tipster_premium_type_id"));
            tj.put("tipster_premium_type_description", type == null ? JSONObject.NULL : type.get("description"));
            tj.put("tipster_premium_type_image", type == null ? JSONObject.NULL : type.get("image"));
            tj.put("computed_tipster_premium_type_description", computed == null ? JSONObject.NULL : computed.get("description"));
            result.put("tipster", tj);
        }
        return data(result);
    }

    // ---------------------------------------------------------------- routes: accounts

    static {
        on("POST", "api/users", r -> {
            String name = r.required("name"), email = r.required("email").toLowerCase(Locale.ROOT), password = r.required("password");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(422, "El email no es válido");
            if (password.length() < 6) throw new Fail(422, "La contraseña debe tener al menos 6 caracteres");
            String uid;
            try {
                uid = FirebaseStandIn.createAccount(email, password);
            } catch (IllegalStateException e) {
                throw new Fail(422, "El email ya está registrado");
            }
            boolean tipster = "true".equals(r.p("isTipster"));
            String alias = "";
            if (tipster) {
                String base = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "");
                alias = base.isEmpty() ? "tipster" : base;
                for (int n = 2; uidOfTipster("alias", alias) != null; n++) alias = (base.isEmpty() ? "tipster" : base) + n;
            }
            JSONObject u = o("name", name, "email", email, "alias", alias, "image", "", "banner_image", "",
                    "translations_locale", "es", "datetime_zone", ZONE.getId(), "country_id", 67,
                    "communications_consent", "true".equals(r.p("communications_consent")),
                    "show_toast_can_apply_to_premium", false, "show_toast_promoted_to_premium", false);
            if (tipster) {
                int id = 0;
                for (Iterator<String> it = users().keys(); it.hasNext(); ) {
                    JSONObject t = users().getJSONObject(it.next()).optJSONObject("tipster");
                    if (t != null) id = Math.max(id, t.optInt("id"));
                }
                u.put("tipster", o("id", id + 1, "sport_id", 0, "tipster_type_id", 1, "is_active", true, "is_public", false,
                        "is_publish_past_picks_enabled", false, "tipster_premium_type_id", null,
                        "computed_tipster_premium_type_id", null, "is_pending_tipster_premium_promotion", false,
                        "stats", o("totalPicks", 0, "totalProfit", 0, "winRate", 0, "yield", 0, "score", 0, "rating", 0)));
            }
            users().put(uid, u);
            FirebaseStandIn.write("users/" + uid + "/userData", plain(o("name", name, "email", email, "alias", alias,
                    "image", "", "bannerImage", "", "isTipster", tipster, "isActive", tipster, "isPublic", false)));
            return data(o("uid", uid));
        });
        on("GET", "api/apps/enable-account", r -> setDisabled(r, false));
        on("GET", "api/apps/disable-account", r -> setDisabled(r, true));
        on("GET", "api/tipster-basic-data/*", r -> basicData(r.arg(0)));
        on("GET", "api/my-account", Backend::myAccount);
        on("POST", "api/my-account", r -> {
            String uid = r.uid();
            JSONObject u = me(r);
            JSONObject t = u.optJSONObject("tipster");
            String name = r.required("name");
            String alias = r.p("alias") == null ? "" : r.p("alias").trim();
            if (t != null) {
                if (!alias.matches("[A-Za-z0-9_.-]{3,30}")) throw new Fail(422, "El alias debe tener entre 3 y 30 letras, números, '.', '_' o '-'");
                for (Iterator<String> it = users().keys(); it.hasNext(); ) {
                    String k = it.next();
                    if (!k.equals(uid) && alias.equalsIgnoreCase(users().getJSONObject(k).optString("alias"))) throw new Fail(422, "El alias ya está en uso");
                }
                if (r.p("sport_id") != null) {
                    if (byId("sports", r.p("sport_id")) == null) throw new Fail(422, "Deporte desconocido");
                    t.put("sport_id", Integer.parseInt(r.p("sport_id")));
                }
                String[] keys = {"twitter_url", "instagram_url", "telegram_url", "facebook_url", "biography"};
                for (String k : keys) t.put(k, r.p(k) == null ? JSONObject.NULL : r.p(k));
                for (String k : SERVICE_FIELDS) t.put(k, r.p(k) == null ? JSONObject.NULL : r.p(k));
            }
            u.put("name", name);
            u.put("alias", alias);
            JSONObject fb = o("name", name, "alias", alias);
            if (r.files.containsKey("image")) {
                u.put("image", saveUpload(r.files.get("image"), uid + "-image"));
                fb.put("image", u.get("image"));
            }
            if (r.files.containsKey("banner_image")) {
                u.put("banner_image", saveUpload(r.files.get("banner_image"), uid + "-banner"));
                fb.put("bannerImage", u.get("banner_image"));
            }
            fbMerge("users/" + uid + "/userData", fb, false);
            return ok();
        });
        on("POST", "api/my-account/settings", r -> {
            JSONObject u = me(r);
            String locale = r.required("translations_locale"), zone = r.required("datetime_zone");
            boolean known = false;
            for (JSONObject l : rows("languages")) known |= locale.equals(l.optString("locale")) && l.optBoolean("is_active");
            if (!known) throw new Fail(422, "Idioma no disponible");
            if (byId("datetimezones", zone) == null) throw new Fail(422, "Zona horaria desconocida");
            if (byId("countries", r.p("country_id")) == null) throw new Fail(422, "País desconocido");
            u.put("translations_locale", locale);
            u.put("datetime_zone", zone);
            u.put("country_id", Integer.parseInt(r.p("country_id")));
            u.put("communications_consent", "true".equals(r.p("communications_consent")));
            return ok();
        });
        // Nothing is mailed here. The request only appends a row holding the user's address, a
        // fixed subject, the uid and the time to the outbox table of the in-memory data.
        on("POST", "api/apps/send-delete-account-email", r -> {
            JSONObject u = me(r);
            table("outbox").put(o("to", str(u, "email"), "subject", "Eliminar cuenta", "uid", r.uid(), "date", dateTime(System.currentTimeMillis())));
            return ok();
        });
        on("POST", "api/apps/hide-toast-can-apply-to-premium", r -> {
            me(r).put("show_toast_can_apply_to_premium", false);
            return ok();
        });
        on("POST", "api/apps/hide-toast-promoted-to-premium", r -> {
            me(r).put("show_toast_promoted_to_premium", false);
            return ok();
        });
        on("POST", "api/apps/app-events/resumed", r -> {
            int id = nextId("appEvents");
            JSONObject event = o("id", id, "uid", r.uid());
            for (Map.Entry<String, String> e : r.form.entrySet()) event.put(e.getKey(), e.getValue());
            table("appEvents").put(event);
            return o("success", true, "id", id);
        });
        on("POST", "api/apps/app-events/*/paused", r -> {
            JSONObject event = found("appEvents", r.arg(0));
            if (!r.uid().equals(event.optString("uid"))) throw new Fail(403, "Evento de otro usuario");
            event.put("is_paused", r.p("is_paused"));
            event.put("paused_date", r.p("paused_date"));
            return ok();
        });
        on("POST", "api/apps/notification-events", r -> {
            table("notificationEvents").put(o("uid", r.uid(), "channel_uid", r.p("channel_uid"), "text_content", r.p("text_content"),
                    "received_date", r.p("received_date"), "clicked_date", r.p("clicked_date")));
            return ok();
        });
        on("GET", "api/apps/time", r -> o("success", true, "data", System.currentTimeMillis()));
    }

    private static JSONObject setDisabled(Req r, boolean disabled) {
        String uid = r.p("user_email") == null ? null : FirebaseStandIn.uidForEmail(r.p("user_email").trim().toLowerCase(Locale.ROOT));
        if (uid == null) throw new Fail(404, "Cuenta desconocida");
        FirebaseStandIn.setDisabled(uid, disabled);
        return ok();
    }

    private static String saveUpload(Object[] file, String base) throws IOException {
        String original = (String) file[0];
        int dot = original.lastIndexOf('.');
        String name = base + "-" + System.currentTimeMillis() + (dot >= 0 ? original.substring(dot) : "");
        File dir = uploadsDir();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("No se puede crear " + dir);
        Files.write(new File(dir, name).toPath(), (byte[]) file[1]);
        return WEB + "uploads/" + name;
    }

    // ---------------------------------------------------------------- routes: catalogues and content

    static {
        on("GET", "api/sports", r -> data(new JSONArray().put(table("sports"))));
        on("GET", "api/languages", r -> data(table("languages")));
        on("GET", "api/countries", r -> data(table("countries")));
        on("GET", "api/datetimezones", r -> data(table("datetimezones")));
        on("GET", "api/tipster-premium-types", r -> {
            JSONArray a = new JSONArray();
            for (JSONObject t : rows("tipsterPremiumTypes")) a.put(typeJson(t));
            return data(a);
        });
        on("GET", "api/blog-posts", r -> {
            JSONObject featured = null;
            JSONArray posts = new JSONArray();
            for (JSONObject p : rows("blogPosts")) {
                JSONObject j = o("id", p.optInt("id"), "image", str(p, "image"), "title", str(p, "title"), "url", str(p, "url"),
                        "date", str(p, "date"), "blogCategoryId", p.optInt("blogCategoryId"));
                if (featured == null && p.optBoolean("featured")) featured = j;
                else posts.put(j);
            }
            return data(o("featuredBlogPost", featured, "blogCategories", table("blogCategories"), "blogPosts", posts));
        });
        on("GET", "api/bookie-affiliation-links", r -> {
            JSONArray a = new JSONArray();
            for (JSONObject b : rows("bookies")) {
                if (!b.isNull("affiliationLink") && b.has("affiliationLink")) {
                    a.put(o("bookie_id", b.getInt("id"), "bookie_name", str(b, "name"), "bookie_image", str(b, "image"), "url", str(b, "affiliationLink")));
                }
            }
            return data(a);
        });
        on("GET", "api/bookie-reviews", r -> {
            JSONArray a = new JSONArray();
            for (JSONObject b : rows("bookies")) {
                JSONObject j = o("id", b.getInt("id"), "name", str(b, "name"), "url", str(b, "url"), "image", str(b, "image"),
                        "title", str(b, "title"), "subtitle", str(b, "subtitle"), "review_bg_color", str(b, "review_bg_color"),
                        "review_fg_color", str(b, "review_fg_color"), "affiliationLink", str(b, "affiliationLink"));
                if (b.has("rating")) j.put("rating", b.getDouble("rating"));
                if (b.has("lorvivik_rating")) j.put("lorvivik_rating", b.getDouble("lorvivik_rating"));
                a.put(j);
            }
            return data(a);
        });
        on("GET", "api/bookies/*", r -> {
            String uid = uidOfTipster("id", r.arg(0));
            if (uid == null) throw new Fail(404, "Tipster desconocido");
            JSONArray a = new JSONArray();
            List<JSONObject> picks = picksOf(uid);
            for (JSONObject b : rows("bookies")) {
                int total = 0;
                for (JSONObject p : picks) if (p.optInt("bookie") == b.getInt("id")) total++;
                a.put(o("id", b.getInt("id"), "name", str(b, "name"), "totalPicks", total));
            }
            return data(a);
        });
        on("GET", "api/tipsters", r -> {
            List<String> uids = new ArrayList<>();
            if ("1".equals(r.p("followed"))) {
                long now = System.currentTimeMillis();
                for (JSONObject s : rows("subscriptions")) {
                    JSONObject c = byId("channels", s.opt("channelId"));
                    if (r.uid().equals(s.optString("uid")) && active(s, now) && c != null && !uids.contains(c.optString("owner"))) uids.add(c.optString("owner"));
                }
            } else {
                for (Iterator<String> it = users().keys(); it.hasNext(); ) uids.add(it.next());
            }
            List<JSONObject> items = new ArrayList<>();
            for (String uid : uids) {
                JSONObject u = user(uid);
                JSONObject t = u == null ? null : u.optJSONObject("tipster");
                if (t == null || !t.optBoolean("is_active") || !t.optBoolean("is_public")) continue;
                if (r.p("isPremium") != null && premium(t) != "1".equals(r.p("isPremium"))) continue;
                items.add(tipsterItem(uid, u));
            }
            items.sort(Comparator.comparingDouble((JSONObject i) -> i.optDouble("score", 0)).reversed());
            return data(o("tipsters", new JSONArray(items)));
        });
        on("GET", "api/activity", r -> {
            r.uid();
            List<JSONObject> all = rows("activity");
            all.sort(Comparator.comparingLong((JSONObject a) -> Long.parseLong(a.optString("createdDate", "0"))).reversed());
            int offset = Integer.parseInt(r.p("offset") == null ? "0" : r.p("offset"));
            int limit = Integer.parseInt(r.p("limit") == null ? "50" : r.p("limit"));
            JSONArray page = new JSONArray();
            for (int i = offset; i < Math.min(all.size(), offset + limit); i++) page.put(activityJson(all.get(i)));
            return data(o("totalActivity", String.valueOf(all.size()), "activity", page));
        });
        on("POST", "api/activity/post", r -> {
            me(r);
            table("activity").put(o("type", "4", "title", r.required("title"), "description", r.required("description"),
                    "createdDate", String.valueOf(System.currentTimeMillis()), "image", r.p("imageUrl") == null ? "" : r.p("imageUrl"), "uid", r.uid()));
            return ok();
        });
    }

    private static JSONObject activityJson(JSONObject a) throws JSONException {
        JSONObject owner = user(a.optString("uid"));
        JSONObject j = o("type", a.optString("type"), "title", str(a, "title"), "description", str(a, "description"),
                "createdDate", a.optString("createdDate"), "image", str(a, "image"), "tipsterName", str(owner, "name"),
                "tipsterAlias", str(owner, "alias"), "tipsterImage", str(owner, "image"));
        JSONObject p = byId("picks", nul(a, "pickId"));
        if (p != null) {
            JSONObject pj = pickJson(p);
            String[] keys = {"tipsterSportId", "tipsterSportColor", "tipsterSportImage", "argument", "bookie", "competition", "event", "odds", "pick", "stake", "state", "profit"};
            for (String k : keys) j.put(k, pj.get(k));
            j.put("eventDate", String.valueOf(parseDateTime(p.getString("date"))));
            j.put("pickImage", str(p, "image"));
        }
        return j;
    }

    // ---------------------------------------------------------------- routes: channels, picks, subscriptions

    private static JSONObject myChannel(Req r, String id) throws JSONException {
        JSONObject c = found("channels", id);
        if (!r.uid().equals(c.optString("owner"))) throw new Fail(403, "El canal no es tuyo");
        return c;
    }

    private static JSONObject channelByUid(String uid) throws JSONException {
        for (JSONObject c : rows("channels")) if (uid.equals(c.optString("uid"))) return c;
        throw new Fail(404, "Canal desconocido");
    }

    /** Validates pricesJson (Gson of the app's Price list) into the stored shape. */
    private static JSONArray prices(Req r) throws JSONException {
        JSONArray result = new JSONArray();
        String json = r.p("pricesJson");
        JSONArray in = json == null || json.equals("null") ? new JSONArray() : new JSONArray(json);
        for (int i = 0; i < in.length(); i++) {
            JSONObject p = in.getJSONObject(i);
            int plan = Integer.parseInt(p.optString("plan", "0"));
            if (plan < 1 || plan > 6 || p.optInt("quantity") < 1 || p.optDouble("price", 0) <= 0) throw new Fail(422, "Precio no válido");
            result.put(o("quantity", p.optInt("quantity"), "plan", plan, "price", p.optDouble("price")));
        }
        return result;
    }

    private static void channelToFirebase(JSONObject c) throws JSONException {
        JSONObject node = o("id", c.getInt("id"), "uid", c.getString("uid"), "name", str(c, "name"), "image", nul(c, "image"),
                "owner", c.getString("owner"), "isFree", !c.optBoolean("is_premium"), "isOfficial", c.optBoolean("is_official"));
        boolean create = FirebaseStandIn.read("usersChannels/" + c.getString("uid")) == null;
        if (create) {
            node.put("totalMessages", 0);
            node.put("totalUsers", 0);
        }
        fbMerge("usersChannels/" + c.getString("uid"), node, true);
        fbMerge("users/" + c.getString("owner") + "/tipsterData/channels/" + c.getString("uid"), node, true);
        fbMerge("channels/" + c.getString("uid"), o("name", str(c, "name"), "image", nul(c, "image"),
                "isFree", !c.optBoolean("is_premium"), "isOfficial", c.optBoolean("is_official")), true);
    }

    static {
        on("GET", "api/apps/channels", r -> {
            JSONArray a = new JSONArray();
            for (JSONObject c : rows("channels")) {
                if (!r.uid().equals(c.optString("owner"))) continue;
                if ("1".equals(r.p("is_premium")) && !c.optBoolean("is_premium")) continue;
                a.put(channelJson(c));
            }
            return data(a);
        });
        on("GET", "api/apps/channels/*", r -> data(channelJson(myChannel(r, r.arg(0)))));
        on("POST", "api/apps/channels", r -> {
            JSONObject t = myTipster(r);
            boolean paid = "1".equals(r.p("is_premium"));
            if (paid && !premium(t)) throw new Fail(422, "Solo los tipsters premium pueden crear canales de pago");
            JSONArray prices = prices(r);
            if (paid && prices.length() == 0) throw new Fail(422, "Un canal de pago necesita al menos un precio");
            int id = nextId("channels");
            JSONObject c = o("id", id, "uid", "ch_" + id, "owner", r.uid(), "name", r.required("name"),
                    "description", r.required("description"), "image", null, "is_premium", paid, "is_official", false,
                    "prices", paid ? prices : new JSONArray());
            if (r.files.containsKey("image")) c.put("image", saveUpload(r.files.get("image"), "channel-" + id));
            table("channels").put(c);
            channelToFirebase(c);
            return data(channelJson(c));
        });
        on("PUT", "api/apps/channels/*", r -> {
            JSONObject c = myChannel(r, r.arg(0));
            JSONArray prices = prices(r);
            if (c.optBoolean("is_premium") && prices.length() == 0) throw new Fail(422, "Un canal de pago necesita al menos un precio");
            c.put("name", r.required("name"));
            c.put("description", r.required("description"));
            if (c.optBoolean("is_premium")) c.put("prices", prices);
            if (r.files.containsKey("image")) c.put("image", saveUpload(r.files.get("image"), "channel-" + c.getInt("id")));
            channelToFirebase(c);
            return data(channelJson(c));
        });
        on("DELETE", "api/apps/channels/*", r -> {
            JSONObject c = myChannel(r, r.arg(0));
            if (c.optBoolean("is_official")) throw new Fail(422, "El canal oficial no se puede borrar");
            delete("channels", c);
            for (JSONObject p : rows("promos")) {
                JSONArray ids = p.optJSONArray("channels");
                for (int i = ids == null ? -1 : ids.length() - 1; i >= 0; i--) if (ids.getInt(i) == c.getInt("id")) ids.remove(i);
            }
            String ch = c.getString("uid");
            for (JSONObject s : rows("subscriptions")) {
                if (s.optInt("channelId") == c.getInt("id")) FirebaseStandIn.write("users/" + s.optString("uid") + "/userData/channels/" + ch, null);
            }
            FirebaseStandIn.write("users/" + c.getString("owner") + "/tipsterData/channels/" + ch, null);
            FirebaseStandIn.write("usersChannels/" + ch, null);
            FirebaseStandIn.write("channels/" + ch, null);
            return ok();
        });
        on("POST", "api/apps/channels/*/messages-translations/*", r -> {
            channelByUid(r.arg(0));
            String text = r.required("text_content");
            String target = me(r).optString("translations_locale", "es");
            String translated = translate(text, target);
            table("messageTranslations").put(o("channel", r.arg(0), "message", r.arg(1), "locale", target, "text_content", translated));
            return data(o("text_content", translated));
        });
        on("DELETE", "api/apps/channels/*/messages-translations/*", r -> {
            r.uid();
            channelByUid(r.arg(0));
            for (JSONObject t : rows("messageTranslations")) {
                if (r.arg(0).equals(t.optString("channel")) && r.arg(1).equals(t.optString("message"))) delete("messageTranslations", t);
            }
            return ok();
        });
        on("GET", "api/tipster-basic-data/*/*/*", r -> {
            JSONObject c = channelByUid(r.arg(1));
            String owner = c.optString("owner");
            if (!owner.equals(r.arg(0)) && !r.arg(0).equals(str(user(owner), "alias"))) throw new Fail(404, "El canal no es de ese tipster");
            JSONObject u = user(owner);
            String finish = "";
            for (JSONObject s : rows("subscriptions")) {
                if (r.arg(2).equals(s.optString("uid")) && s.optInt("channelId") == c.getInt("id") && str(s, "endDate").compareTo(finish) > 0) finish = str(s, "endDate");
            }
            return data(o("name", str(u, "name"), "image", str(u, "image"), "alias", str(u, "alias"),
                    "idService", String.valueOf(c.getInt("id")), "subscriptionFinishDate", finish));
        });
        on("DELETE", "tipsters/*/services/*/unsubscribe", r -> {
            JSONObject c = found("channels", r.arg(1));
            if (!r.arg(0).equals(str(user(c.optString("owner")), "alias"))) throw new Fail(404, "El canal no es de ese tipster");
            if (c.optBoolean("is_official")) throw new Fail(422, "No se puede salir del canal oficial");
            long now = System.currentTimeMillis();
            boolean left = false;
            for (JSONObject s : rows("subscriptions")) {
                if (r.uid().equals(s.optString("uid")) && s.optInt("channelId") == c.getInt("id")) {
                    if (active(s, now)) s.put("endDate", dateTime(now));
                    left = true;
                }
            }
            if (!left) throw new Fail(404, "No estás suscrito a este canal");
            String ch = c.getString("uid");
            if (FirebaseStandIn.read("channels/" + ch + "/users/" + r.uid()) != null) {
                FirebaseStandIn.write("channels/" + ch + "/users/" + r.uid(), null);
                Object total = FirebaseStandIn.read("usersChannels/" + ch + "/totalUsers");
                if (total instanceof Long && (Long) total > 0) FirebaseStandIn.write("usersChannels/" + ch + "/totalUsers", (Long) total - 1);
            }
            return ok();
        });
        on("GET", "api/my-account/subscriptions", r -> {
            boolean expired = "true".equals(r.p("expired"));
            long now = System.currentTimeMillis();
            JSONArray a = new JSONArray();
            for (JSONObject s : rows("subscriptions")) {
                if (r.uid().equals(s.optString("uid")) && active(s, now) != expired) a.put(subscriptionJson(s));
            }
            return data(new JSONArray().put(a));
        });
        on("POST", "api/cron-messages", r -> {
            JSONObject c = channelByUid(r.required("serviceUID"));
            if (!r.uid().equals(c.optString("owner"))) throw new Fail(403, "El canal no es tuyo");
            String ch = c.getString("uid"), msg = r.required("messageUID");
            long publish = Long.parseLong(r.required("publishDate"));
            table("cronMessages").put(o("channel", ch, "message", msg, "publishDate", publish, "serviceType", r.p("serviceType")));
            timer.schedule(() -> publishCron(ch, msg, publish), Math.max(0, publish - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            return ok();
        });
        on("POST", "control/apps/crud/standard/picks", r -> {
            JSONObject t = myTipster(r);
            if (!t.optBoolean("is_active")) throw new Fail(403, "Tu perfil de tipster no está activo");
            JSONObject c = myChannel(r, r.required("service"));
            if (byId("sports", r.required("sport")) == null) throw new Fail(422, "Deporte desconocido");
            if (byId("bookies", r.required("bookie")) == null) throw new Fail(422, "Casa de apuestas desconocida");
            double odds = Double.parseDouble(r.required("odds")), stake = Double.parseDouble(r.required("stake"));
            if (odds <= 1) throw new Fail(422, "La cuota debe ser mayor que 1");
            if (stake <= 0 || stake > 10) throw new Fail(422, "El stake debe estar entre 0 y 10");
            int time = Integer.parseInt(r.required("time"));
            long now = System.currentTimeMillis();
            String date = r.p("date");
            if (date == null && time != LIVE) throw new Fail(422, "Falta la fecha del evento");
            if (date != null && time != LIVE && !t.optBoolean("is_publish_past_picks_enabled") && parseDateTime(date) <= now) {
                throw new Fail(422, "La fecha del evento debe ser posterior a la actual");
            }
            int id = Math.max(nextId("picks"), 1000);
            String key = pushKey();
            JSONObject p = o("id", id, "tipster", r.uid(), "channelId", c.getInt("id"), "sport", Integer.parseInt(r.p("sport")),
                    "type", Integer.parseInt(r.required("type")), "time", time, "competition", r.required("competition"),
                    "event", r.required("event"), "pick", r.required("pick"), "odds", r.p("odds"), "stake", r.p("stake"),
                    "bookie", Integer.parseInt(r.p("bookie")), "argument", r.p("argument") == null ? "" : r.p("argument"),
                    "image", r.p("image") == null ? "" : r.p("image"), "locale", me(r).optString("translations_locale", "es"),
                    "state", 1, "profit", "", "createdDate", dateTime(now), "date", date == null ? dateTime(now) : date,
                    "channelUid", c.getString("uid"), "messageKey", key);
            table("picks").put(p);
            JSONObject message = o("type", 0, "time", now, "sender", r.uid(), "locale", p.getString("locale"), "totalViews", 1, "pick", pickNode(p));
            FirebaseStandIn.write("channels/" + c.getString("uid") + "/messages/" + key, plain(message));
            if (!c.optBoolean("is_premium")) FirebaseStandIn.write("freePicks/" + key, plain(pickNode(p)));
            return o("success", true, "id", id);
        });
        on("PUT", "control/picks/*", r -> {
            JSONObject p = found("picks", r.arg(0));
            if (!r.uid().equals(p.optString("tipster"))) throw new Fail(403, "El pick no es tuyo");
            int state = Integer.parseInt(r.required("state"));
            if (state < 1 || state > 4) throw new Fail(422, "Estado no válido");
            if (r.p("odds") != null) {
                if (Double.parseDouble(r.p("odds")) <= 1) throw new Fail(422, "La cuota debe ser mayor que 1");
                p.put("odds", r.p("odds"));
            }
            double odds = Double.parseDouble(p.getString("odds")), stake = Double.parseDouble(p.getString("stake"));
            double profit = state == 2 ? stake * (odds - 1) : state == 3 ? -stake : 0;
            p.put("state", state);
            p.put("profit", state == 1 ? "" : String.format(Locale.US, "%.2f", profit));
            if (p.has("messageKey")) {
                JSONObject changes = o("state", state, "odds", p.getString("odds"), "profit", p.getString("profit"));
                fbMerge("channels/" + p.getString("channelUid") + "/messages/" + p.getString("messageKey") + "/pick", changes, false);
                fbMerge("freePicks/" + p.getString("messageKey"), changes, false);
            }
            return ok();
        });
        on("POST", "api/apps/picks/*/reports", r -> {
            found("picks", r.arg(0));
            table("pickReports").put(o("pickId", Integer.parseInt(r.arg(0)), "uid", r.uid(), "text", r.required("text"),
                    "date", dateTime(System.currentTimeMillis())));
            return ok();
        });
        on("GET", "api/apps/pick-translations/*", r -> {
            JSONObject p = found("picks", r.arg(0));
            JSONObject u = user(r.uidOrNull());
            String target = u == null ? "en" : u.optString("translations_locale", "es");
            String source = p.optString("locale", "es");
            return data(o("argument", target.equals(source) ? str(p, "argument") : translate(str(p, "argument"), target)));
        });
        on("GET", "api/v2/my-pending-picks", r -> picksAnswer(r, null));
        on("GET", "api/v2/my-picks/*", r -> picksAnswer(r, r.arg(0)));
    }

    /**
     * No translation service is called. The text is looked up as a whole in the data file's
     * translations section for the target locale. Text that is not listed comes back with a tag,
     * so "Hola" with no entry for target en gives "[en] Hola". Empty text is returned unchanged.
     */
    private static String translate(String text, String target) {
        JSONObject dictionary = db.optJSONObject("translations") == null ? null : db.optJSONObject("translations").optJSONObject(target);
        if (text.isEmpty()) return text;
        return dictionary != null && dictionary.has(text) ? dictionary.optString(text) : "[" + target + "] " + text;
    }

    /** {M}-{YYYY} as the app sends it (a first number above 12 is taken as the year). */
    private static int[] monthYear(String segment) {
        String[] parts = segment.split("-");
        if (parts.length != 2) throw new Fail(422, "Periodo no válido: " + segment);
        int a = Integer.parseInt(parts[0]), b = Integer.parseInt(parts[1]);
        return a > 12 ? new int[]{b, a} : new int[]{a, b};
    }

    private static JSONObject picksAnswer(Req r, String period) throws JSONException {
        String prefix = null;
        if (period != null) {
            int[] my = monthYear(period);
            prefix = String.format(Locale.ROOT, "%04d-%02d", my[1], my[0]);
        }
        JSONObject byId = new JSONObject();
        for (JSONObject p : picksOf(r.uid())) {
            if (prefix == null ? p.optInt("state") == 1 : str(p, "createdDate").startsWith(prefix)) byId.put(String.valueOf(p.getInt("id")), pickJson(p));
        }
        return data(byId);
    }

    @SuppressWarnings("unchecked")
    private static void publishCron(String channel, String message, long publishDate) {
        synchronized (LOCK) {
            Object node = FirebaseStandIn.read("channels/" + channel + "/cronMessages/" + message);
            if (!(node instanceof Map)) return;
            HashMap<String, Object> published = new HashMap<>((Map<String, Object>) node);
            published.remove("cronState");
            published.put("time", publishDate);
            FirebaseStandIn.write("channels/" + channel + "/messages/" + message, published);
            FirebaseStandIn.write("channels/" + channel + "/cronMessages/" + message, null);
        }
    }

    // ---------------------------------------------------------------- routes: promos, premium, billing, invoices

    private static JSONObject myPromo(Req r, String id) throws JSONException {
        JSONObject p = found("promos", id);
        if (!r.uid().equals(p.optString("owner"))) throw new Fail(403, "La promoción no es tuya");
        return p;
    }

    private static JSONObject savePromo(Req r, JSONObject p) throws JSONException {
        String code = r.required("code").toUpperCase(Locale.ROOT);
        if (!code.matches("[A-Z0-9_-]{3,20}")) throw new Fail(422, "El código debe tener entre 3 y 20 letras o números");
        for (JSONObject other : rows("promos")) {
            if (other != p && r.uid().equals(other.optString("owner")) && code.equals(other.optString("code"))) throw new Fail(422, "Ya tienes una promoción con ese código");
        }
        double discount = Double.parseDouble(r.required("discount_percent"));
        if (discount <= 0 || discount > 100) throw new Fail(422, "El descuento debe estar entre 0 y 100");
        Object expiration = null, maxUses = null, maxUsesPerUser = null;
        if ("1".equals(r.p("has_expiration_date"))) {
            expiration = localDateTime(r.required("expiration_date")).toInstant(ZoneOffset.UTC).toString();
        }
        if ("1".equals(r.p("has_max_uses"))) maxUses = Integer.parseInt(r.required("max_uses"));
        if ("1".equals(r.p("has_max_uses_per_user"))) maxUsesPerUser = Integer.parseInt(r.required("max_uses_per_user"));
        if ((maxUses != null && (Integer) maxUses < 1) || (maxUsesPerUser != null && (Integer) maxUsesPerUser < 1)) throw new Fail(422, "Los usos máximos deben ser al menos 1");
        JSONArray channels = new JSONArray();
        String json = r.p("channelsJson");
        JSONArray in = json == null || json.equals("null") ? new JSONArray() : new JSONArray(json);
        for (int i = 0; i < in.length(); i++) {
            JSONObject c = myChannel(r, String.valueOf(in.getJSONObject(i).optInt("id")));
            if (!c.optBoolean("is_premium")) throw new Fail(422, "Solo se pueden limitar canales de pago");
            channels.put(c.getInt("id"));
        }
        String now = Instant.ofEpochMilli(System.currentTimeMillis() / 1000 * 1000).toString();
        if (p == null) {
            p = o("id", nextId("promos"), "owner", r.uid(), "created_at", now);
            table("promos").put(p);
        }
        p.put("code", code);
        p.put("discount_percent", discount);
        p.put("expiration_date", expiration == null ? JSONObject.NULL : expiration);
        p.put("max_uses", maxUses == null ? JSONObject.NULL : maxUses);
        p.put("max_uses_per_user", maxUsesPerUser == null ? JSONObject.NULL : maxUsesPerUser);
        p.put("is_active", "1".equals(r.p("is_active")));
        p.put("is_public", "1".equals(r.p("is_public")));
        p.put("is_only_new_users", "1".equals(r.p("is_only_new_users")));
        p.put("channels", channels);
        p.put("updated_at", now);
        return promoJson(p);
    }

    private static JSONObject billingDetail(String uid, JSONObject u) throws JSONException {
        JSONObject details = db.optJSONObject("billingDetails");
        JSONObject b = details == null ? null : details.optJSONObject(uid);
        if (b != null) return b;
        return o("tipster_id", u.getJSONObject("tipster").optInt("id"), "name", str(u, "name"), "country_id", u.optInt("country_id", 67), "bank_country_id", null);
    }

    static {
        on("GET", "api/my-account/promos", r -> {
            JSONArray a = new JSONArray();
            for (JSONObject p : rows("promos")) if (r.uid().equals(p.optString("owner"))) a.put(promoJson(p));
            return a;
        });
        on("GET", "api/my-account/promos/*", r -> promoJson(myPromo(r, r.arg(0))));
        on("POST", "api/my-account/promos", r -> {
            myTipster(r);
            return savePromo(r, null);
        });
        on("PUT", "api/my-account/promos/*", r -> savePromo(r, myPromo(r, r.arg(0))));
        on("DELETE", "api/my-account/promos/*", r -> {
            delete("promos", myPromo(r, r.arg(0)));
            return ok();
        });
        on("GET", "api/my-account/go-premium", r -> {
            JSONArray types = new JSONArray();
            List<JSONObject> sorted = rows("tipsterPremiumTypes");
            sorted.sort(Comparator.comparingInt((JSONObject t) -> t.optInt("order")));
            for (JSONObject t : sorted) types.put(typeJson(t));
            JSONObject u = user(r.uidOrNull());
            JSONObject t = u == null ? null : u.optJSONObject("tipster");
            JSONObject example = t == null ? null : byId("tipsterPremiumTypes", nul(t, "computed_tipster_premium_type_id"));
            if (example == null && !sorted.isEmpty()) example = sorted.get(0);
            return o("tipsterPremiumTypes", types, "tipsterPremiumTypeExample", example == null ? null : typeJson(example));
        });
        on("POST", "api/my-account/go-premium/downgrade-to-free", r -> {
            JSONObject t = myTipster(r);
            if (!premium(t)) throw new Fail(422, "Ya eres tipster free");
            t.put("tipster_type_id", 1);
            t.put("tipster_premium_type_id", JSONObject.NULL);
            t.put("is_pending_tipster_premium_promotion", false);
            me(r).put("show_toast_promoted_to_premium", false);
            fbMerge("users/" + r.uid() + "/tipsterData", o("isPremium", false), false);
            return ok();
        });
        on("GET", "api/tipster-billing-detail", r -> {
            JSONObject u = me(r);
            if (!u.has("tipster")) return new JSONObject();
            return o("countries", table("countries"), "provinces", table("provinces"), "tipster_billing_detail", billingDetail(r.uid(), u));
        });
        on("POST", "api/tipster-billing-detail", r -> {
            JSONObject u = me(r);
            JSONObject t = myTipster(r);
            int country = Integer.parseInt(r.required("country_id")), bankCountry = Integer.parseInt(r.required("bank_country_id"));
            if (byId("countries", country) == null || byId("countries", bankCountry) == null) throw new Fail(422, "País desconocido");
            JSONObject b = o("tipster_id", t.optInt("id"), "name", r.required("name"), "surname", r.required("surname"), "nif", r.required("nif"),
                    "country_id", country, "zip_code", r.required("zip_code"), "city", r.required("city"), "address", r.required("address"),
                    "address2", r.p("address2") == null || r.p("address2").isEmpty() ? null : r.p("address2"),
                    "iban", r.required("iban").replace(" ", ""), "bank_country_id", bankCountry, "province_id", null, "bic_swift", null, "bank_name", null);
            if (country == 67) {
                JSONObject province = byId("provinces", r.required("province_id"));
                if (province == null) throw new Fail(422, "Provincia desconocida");
                b.put("province_id", province.getInt("id"));
                b.put("province_name", province.getString("name"));
            } else {
                b.put("province_name", r.required("province_name"));
            }
            if (bankCountry != 67) {
                b.put("bic_swift", r.required("bic_swift"));
                b.put("bank_name", r.required("bank_name"));
            }
            if (!b.getString("iban").matches("[A-Z]{2}[0-9A-Z]{13,32}")) throw new Fail(422, "El IBAN no es válido");
            JSONObject details = db.optJSONObject("billingDetails");
            if (details == null) db.put("billingDetails", details = new JSONObject());
            JSONObject old = details.optJSONObject(r.uid());
            int id = 1;
            for (Iterator<String> it = details.keys(); it.hasNext(); ) id = Math.max(id, details.getJSONObject(it.next()).optInt("id") + 1);
            b.put("id", old != null ? old.getInt("id") : id);
            details.put(r.uid(), b);
            // A free tipster with a computed category asks for the promotion; the backend staff decides it.
            if (!premium(t) && !t.isNull("computed_tipster_premium_type_id") && t.has("computed_tipster_premium_type_id")) {
                t.put("is_pending_tipster_premium_promotion", true);
                u.put("show_toast_can_apply_to_premium", false);
            }
            return ok();
        });
        on("GET", "api/issued-invoices/*", r -> {
            int[] my = monthYear(r.arg(0));
            String prefix = String.format(Locale.ROOT, "%04d-%02d", my[1], my[0]);
            return invoices(r, "issuer", prefix);
        });
        on("GET", "api/received-invoices", r -> invoices(r, "buyer", ""));
        on("GET", "api/issued-invoices/current/export-excel", r -> {
            String prefix = DATE.format(ZonedDateTime.now(ZONE)).substring(0, 7);
            List<Object[]> rows = new ArrayList<>();
            rows.add(new Object[]{"Número", "Fecha", "Canal", "Cliente", "Total"});
            for (JSONObject i : rows("invoices")) {
                if (r.uid().equals(i.optString("issuer")) && str(i, "date").startsWith(prefix)) {
                    JSONObject c = byId("channels", i.opt("channelId"));
                    rows.add(new Object[]{str(i, "number"), str(i, "date"), str(c, "name"), str(user(i.optString("buyer")), "name"), i.optDouble("total")});
                }
            }
            if (rows.size() == 1) throw new Fail(404, "No hay facturas emitidas este mes");
            String alias = str(me(r), "alias");
            return new Res(200, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                    BackendFiles.xlsx("Facturas " + prefix, rows), prefix + "-" + alias + ".xlsx");
        });
        on("GET", "account/invoices/*/download", r -> {
            String token = r.p("authToken") == null ? null : new String(Base64.getMimeDecoder().decode(r.p("authToken")), StandardCharsets.UTF_8).trim();
            String uid = token == null ? null : FirebaseStandIn.uidForIdToken(token);
            if (uid == null) throw new Fail(401, "No autorizado");
            JSONObject i = found("invoices", r.arg(0));
            if (!uid.equals(i.optString("issuer")) && !uid.equals(i.optString("buyer"))) throw new Fail(403, "La factura no es tuya");
            JSONObject issuer = user(i.optString("issuer")), buyer = user(i.optString("buyer"));
            JSONObject c = byId("channels", i.opt("channelId"));
            List<String> lines = new ArrayList<>();
            lines.add("Factura " + str(i, "number"));
            lines.add("Fecha: " + str(i, "date"));
            lines.add("Emisor: " + str(issuer, "name"));
            lines.add("Cliente: " + str(buyer, "name") + " <" + str(buyer, "email") + ">");
            lines.add("Concepto: suscripción al canal " + str(c, "name"));
            lines.add(String.format(Locale.ROOT, "Total: %.2f EUR", i.optDouble("total")));
            return new Res(200, "application/pdf", BackendFiles.pdf(lines), "invoice-" + str(i, "number") + ".pdf");
        });
    }

    private static JSONObject invoices(Req r, String role, String prefix) throws JSONException {
        JSONArray a = new JSONArray();
        List<JSONObject> list = rows("invoices");
        list.sort(Comparator.comparing((JSONObject i) -> str(i, "date")).reversed());
        for (JSONObject i : list) if (r.uid().equals(i.optString(role)) && str(i, "date").startsWith(prefix)) a.put(invoiceJson(i));
        return data(new JSONArray().put(a));
    }

    // ---------------------------------------------------------------- web pages and files

    private static Res page(int code, String title, String text) {
        String html = "<!DOCTYPE html><html lang=\"es\"><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1><p>" + esc(text) + "</p></body></html>";
        return new Res(code, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), null);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Pages that need a session answer 401 without a known token. */
    private static String session(Req r) throws JSONException {
        String uid = r.uidOrNull();
        if (uid == null) throw new Fail(401, "Inicia sesión para ver esta página");
        return str(user(uid), "name");
    }

    /**
     * Site pages here are placeholders. A path listed in the data file's pages section gets only
     * its stored title and one generated line of text. A path also named in sessionPages needs a
     * known session and shows the user's name.
     */
    private static Object namedPage(Req r, String path) throws JSONException {
        JSONObject pages = db.optJSONObject("pages");
        if (pages == null || !pages.has(path)) return page(404, "Página no encontrada", "/" + path);
        JSONArray sessionPages = table("sessionPages");
        for (int i = 0; i < sessionPages.length(); i++) {
            if (path.equals(sessionPages.getString(i))) return page(200, pages.getString(path), "Sesión de " + session(r));
        }
        return page(200, pages.getString(path), "Página del sitio: /" + path);
    }

    private static Res file(File dir, String name) throws IOException {
        File f = new File(dir, name);
        if (name.contains("..") || !f.isFile()) throw new Fail(404, "No existe " + name);
        String type = URLConnection.guessContentTypeFromName(name);
        return new Res(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()), null);
    }

    static {
        on("GET", "privacy-policy", r -> namedPage(r, "privacy-policy"));
        on("GET", "m/*", r -> namedPage(r, "m/" + r.arg(0)));
        on("GET", "blog/*", r -> {
            for (JSONObject p : rows("blogPosts")) if (r.arg(0).equals(p.optString("url"))) return page(200, p.getString("title"), "Entrada del blog del " + str(p, "date"));
            return page(404, "Entrada no encontrada", "/blog/" + r.arg(0));
        });
        on("GET", "bookmakers/*/review", r -> {
            for (JSONObject b : rows("bookies")) if (r.arg(0).equals(b.optString("url"))) return page(200, "Análisis de " + b.getString("name"), str(b, "subtitle"));
            return page(404, "Casa de apuestas no encontrada", r.arg(0));
        });
        on("GET", "tipster/m/*", r -> {
            String uid = uidOfTipster("alias", r.arg(0));
            if (uid == null) return page(404, "Tipster no encontrado", r.arg(0));
            String name = str(user(uid), "name");
            return "true".equals(r.p("stats")) ? page(200, "Estadísticas de " + name, "@" + r.arg(0)) : page(200, "Perfil de " + name, "@" + r.arg(0));
        });
        on("GET", "m/tipster/*/order/*", r -> {
            String who = session(r);
            JSONObject c = byId("channels", r.arg(1));
            if (c == null || !r.arg(0).equals(str(user(c.optString("owner")), "alias"))) return page(404, "Canal no encontrado", r.arg(1));
            return page(200, "Suscripción a " + c.getString("name"), "Pedido de " + who + " al tipster @" + r.arg(0));
        });
        on("GET", "account/subscriptions/*/*", r -> {
            String who = session(r);
            JSONObject s = byId("subscriptions", r.arg(1));
            if (s == null || !r.uid().equals(s.optString("uid"))) return page(404, "Suscripción no encontrada", r.arg(1));
            JSONObject c = byId("channels", s.opt("channelId"));
            return page(200, "Suscripción a " + str(c, "name"), who + ": desde " + str(s, "startDate") + (str(s, "endDate").isEmpty() ? "" : " hasta " + str(s, "endDate")));
        });
        on("GET", "images/*", r -> file(new File(dataDir(), "files"), r.arg(0)));
        on("GET", "uploads/*", r -> file(uploadsDir(), r.arg(0)));
    }
}
