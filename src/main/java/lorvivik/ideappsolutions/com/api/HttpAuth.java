/*
 * Each HTTP verb comes in two overloads. The short one passes auth as true. The long one either
 * fetches the current user's token through FbUser.getUserToken and forwards the request to Http
 * with an "Authorization: Bearer" header, or, when auth is false, forwards it without extra
 * headers. The token lookup works through a callback, so the request is sent only from inside it.
 * A failed lookup reports (false, null) to the listener and sends nothing.
 */
package lorvivik.ideappsolutions.com.api;

import java.util.HashMap;

import lorvivik.ideappsolutions.com.firebase.FbUser;
import lorvivik.ideappsolutions.com.framework.Http;

/**
 * Esta clase tiene métodos para realizar un llamado http pero agregando en los headers
 * el token de autenticación del usuario firebase actual. Si no hay usuario autentificado,
 * el listener responderá con fracaso (success: false).
 */
public class HttpAuth {
    /**
     * Get con autenticación
     */
    public static void get(String url, Http.HttpListener listener) {
        boolean auth = true;
        get(url, auth, listener);
    }

    /**
     * Get con autenticación
     */
    public static void get(String url, boolean auth, Http.HttpListener listener) {
        if (auth) {
            // url and listener are captured by the callback, so the request is built only after
            // the token is known; the header map is new for each request.
            FbUser.getUserToken((success, token) -> {
                if (success) {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Bearer " + token);

                    Http.get(url, headers, listener);
                } else {
                    // No token means no request. The listener gets success false with a null
                    // response, so callers must check success before reading the response.
                    listener.onCompleted(false, null);
                }
            });
        } else {
            // The unauthenticated path makes the same Http call without any added headers.
            Http.get(url, listener);
        }
    }

    /**
     * Post con autenticación
     */
    public static void post(String url, HashMap<String, String> body, Http.HttpListener listener) {
        boolean auth = true;
        post(url, body, auth, listener);
    }

    /**
     * Post con autenticación
     */
    public static void post(String url, HashMap<String, String> body, boolean auth, Http.HttpListener listener) {
        if (auth) {
            // Same token flow as get. The body map is passed on next to the new header map.
            FbUser.getUserToken((success, token) -> {
                if (success) {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Bearer " + token);

                    Http.post(url, headers, body, listener);
                } else {
                    listener.onCompleted(false, null);
                }
            });
        } else {
            // Without auth, the body goes to Http as is, with no headers.
            Http.post(url, body, listener);
        }
    }

    /**
     * Put con autenticación
     */
    public static void put(String url, HashMap<String, String> body, Http.HttpListener listener) {
        boolean auth = true;
        put(url, body, auth, listener);
    }

    /**
     * Put con autenticación
     */
    public static void put(String url, HashMap<String, String> body, boolean auth, Http.HttpListener listener) {
        if (auth) {
            // Same token flow as post, sent with PUT.
            FbUser.getUserToken((success, token) -> {
                if (success) {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Bearer " + token);

                    Http.put(url, headers, body, listener);
                } else {
                    listener.onCompleted(false, null);
                }
            });
        } else {
            Http.put(url, body, listener);
        }
    }

    /**
     * Delete con autenticación
     */
    public static void delete(String url, HashMap<String, String> body, Http.HttpListener listener) {
        boolean auth = true;
        delete(url, body, auth, listener);
    }

    /**
     * Delete con autenticación
     */
    public static void delete(String url, HashMap<String, String> body, boolean auth, Http.HttpListener listener) {
        if (auth) {
            // Same token flow as post, sent with DELETE, which here also carries a body map.
            FbUser.getUserToken((success, token) -> {
                if (success) {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Bearer " + token);

                    Http.delete(url, headers, body, listener);
                } else {
                    listener.onCompleted(false, null);
                }
            });
        } else {
            Http.delete(url, body, listener);
        }
    }
}
