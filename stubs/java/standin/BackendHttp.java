// Stand-in helper of standin.Backend (the app's REST server, not rebuilt): the HTTP layer of the stand-in:
// reads a request (query, form or multipart body, _method override, Bearer token), finds its route and
// writes the answer (JSON, or a file/page; a Fail becomes {"success":false,"errorMessage":...}).
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class BackendHttp {

    private BackendHttp() {}

    interface Handler {
        Object run(Req r) throws Exception;
    }

    static final class Route {
        final String method;
        final String[] segs;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.segs = path.split("/");
            this.handler = handler;
        }
    }

    /** An answer other than 200 + JSON. */
    static final class Res {
        final int code;
        final String type;
        final byte[] body;
        final String fileName;

        Res(int code, String type, byte[] body, String fileName) {
            this.code = code;
            this.type = type;
            this.body = body;
            this.fileName = fileName;
        }
    }

    /** Thrown by handlers: answered as {"success":false,"errorMessage":...} with the given status. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class Req {
        final String method;
        final String[] segs;
        final List<String> args = new ArrayList<>();
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> form = new HashMap<>();
        final Map<String, Object[]> files = new HashMap<>();
        final String bearer;
        private String uid;

        Req(HttpExchange ex) throws IOException {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/").replaceAll("^/|/$", "");
            segs = path.split("/");
            form(ex.getRequestURI().getRawQuery(), query);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/")) multipart(body, type, form, files);
            else if (body.length > 0) form(new String(body, StandardCharsets.UTF_8), form);
            String m = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            method = m.equals("POST") && form.containsKey("_method") ? form.get("_method").toUpperCase(Locale.ROOT) : m;
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        }

        /** A form field or, failing that, a query parameter. */
        String p(String key) {
            return form.containsKey(key) ? form.get(key) : query.get(key);
        }

        String required(String key) {
            String v = p(key);
            if (v == null || v.trim().isEmpty() || v.equals("null")) throw new Fail(422, "Falta el campo " + key);
            return v.trim();
        }

        String arg(int i) {
            return args.get(i);
        }

        /** The uid of the Bearer token; 401 without a known token. */
        String uid() {
            if (uid == null) {
                String u = uidOrNull();
                if (u == null) throw new Fail(401, "No autorizado");
                uid = u;
            }
            return uid;
        }

        String uidOrNull() {
            return bearer == null ? null : FirebaseStandIn.uidForIdToken(bearer);
        }
    }

    static void handle(HttpExchange ex, List<Route> routes, Object lock) {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        String fileName = null;
        try {
            Object result = dispatch(new Req(ex), routes, lock);
            if (result instanceof Res) {
                Res res = (Res) result;
                code = res.code;
                type = res.type;
                body = res.body;
                fileName = res.fileName;
            } else {
                body = result.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            code = f.code;
            body = error(f.getMessage());
        } catch (Exception e) {
            code = 500;
            body = error(String.valueOf(e));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            if (fileName != null) ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } catch (IOException ignored) {
        } finally {
            ex.close();
        }
    }

    private static Object dispatch(Req r, List<Route> routes, Object lock) throws Exception {
        synchronized (lock) {
            for (Route route : routes) {
                if (!route.method.equals(r.method) || route.segs.length != r.segs.length) continue;
                r.args.clear();
                boolean match = true;
                for (int i = 0; i < route.segs.length && match; i++) {
                    if (route.segs[i].equals("*")) r.args.add(r.segs[i]);
                    else match = route.segs[i].equals(r.segs[i]);
                }
                if (match) return route.handler.run(r);
            }
        }
        throw new Fail(404, "Ruta desconocida: " + r.method + " /" + String.join("/", r.segs));
    }

    private static byte[] error(String message) {
        try {
            return new JSONObject().put("success", false).put("errorMessage", message).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads an application/x-www-form-urlencoded string (also a query string) into fields. */
    static void form(String encoded, Map<String, String> fields) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(decode(key), decode(value));
        }
    }

    /** Reads a multipart/form-data body: text parts into fields, file parts (name -> {filename, bytes}) into files. */
    static void multipart(byte[] body, String contentType, Map<String, String> fields, Map<String, Object[]> files) {
        int b = contentType.indexOf("boundary=");
        if (b < 0) return;
        String boundary = "--" + contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (name == null) continue;
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (fileName != null) files.put(name, new Object[]{fileName, bytes});
            else fields.put(name, new String(bytes, StandardCharsets.UTF_8));
        }
    }

    private static String attribute(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
