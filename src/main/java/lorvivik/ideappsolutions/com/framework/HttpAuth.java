/*
 * Authenticated versions of the Http calls. Each fetches a token through FbUser.getUserToken and,
 * inside that callback, issues the Http request with an Authorization Bearer header. The short
 * overloads default useToken to true, and with useToken false the request goes straight to Http
 * without the header. When the token lookup fails, the two GET variants still send the request
 * without a token. post, upload, put and delete instead skip the request and report false with a
 * null body.
 */
package lorvivik.ideappsolutions.com.framework;

import java.io.File;
import java.util.HashMap;

import lorvivik.ideappsolutions.com.firebase.FbUser;

public class HttpAuth {

    public static void get(String url, Http.HttpListener listener) {
        get(url, true, listener);
    }

    /**
     * The header map is built fresh on each call and holds only Authorization, so callers cannot
     * add headers through this class.
     */
    public static void get(String url, boolean useToken, Http.HttpListener listener) {
        if (useToken) {
            FbUser.getUserToken(
                    (success, token) -> {
                        if (success) {
                            HashMap<String, String> headers = new HashMap<String, String>();
                            headers.put("Authorization", "Bearer " + token);
                            Http.get(url, headers, listener);
                        } else {
                            // A failed token lookup falls back to a GET with no Authorization
                            // header, leaving the server to decide whether to refuse it.
                            Http.get(url, listener);
                        }
                    }
            );
        } else {
            Http.get(url, listener);
        }
    }

    // GET JSONArray

    public static void getArray(String url, Http.HttpListenerArray listener) {
        getArray(url, true, listener);
    }

    public static void getArray(String url, boolean useToken, Http.HttpListenerArray listener) {
        if (useToken) {
            FbUser.getUserToken(
                    (success, token) -> {
                        if (success) {
                            HashMap<String, String> headers = new HashMap<String, String>();
                            headers.put("Authorization", "Bearer " + token);
                            Http.getArray(url, headers, listener);
                        } else {
                            // Same fallback as get: without a token the array request goes out
                            // with no Authorization header.
                            Http.getArray(url, listener);
                        }
                    }
            );
        } else {
            Http.getArray(url, listener);
        }
    }

    // POST

    public static void post(String url, HashMap<String, String> params, Http.HttpListener listener) {
        post(url, params, true, listener);
    }

    public static void post(String url, HashMap<String, String> params, boolean useToken, Http.HttpListener listener) {
        if (useToken) {
            FbUser.getUserToken(
                    (success, token) -> {
                        if (success) {
                            HashMap<String, String> headers = new HashMap<String, String>();
                            headers.put("Authorization", "Bearer " + token);
                            Http.post(url, headers, params, listener);
                        } else
                            listener.onCompleted(false, null);
                    }
            );
        } else
            Http.post(url, params, listener);
    }

    /** Upload file + params */
    public static void upload(String url, HashMap<String, String> params, HashMap<String, File> files, Http.HttpListener listener) {
        upload(url, params, files, true, listener);
    }

    /** Upload file + params */
    public static void upload(String url, HashMap<String, String> params, HashMap<String, File> files, boolean useToken, Http.HttpListener listener) {
        // Same token rule as post: on failure nothing is uploaded and the listener gets false with
        // null.
        if (useToken) {
            FbUser.getUserToken(
                    (success, token) -> {
                        if (success) {
                            HashMap<String, String> headers = new HashMap<String, String>();
                            headers.put("Authorization", "Bearer " + token);
                            Http.upload(url, headers, params, files, listener);
                        } else
                            listener.onCompleted(false, null);
                    }
            );
        } else
            Http.upload(url, params, files, listener);
    }


    public static void put(String url, HashMap<String, String> params, Http.HttpListener listener) {
        put(url, params, true, listener);
    }

    public static void put(String url, HashMap<String, String> params, boolean useToken, Http.HttpListener listener) {
        if (useToken) {
            FbUser.getUserToken(
                    (success, token) -> {
                        if (success) {
                            HashMap<String, String> headers = new HashMap<String, String>();
                            headers.put("Authorization", "Bearer " + token);
                            // Http.put reuses the POST sender, so with a token an error body is
                            // still parsed as JSON.
                            Http.put(url, headers, params, listener);
                        } else
                            listener.onCompleted(false, null);
                    }
            );
        } else
            Http.put(url, params, listener);
    }

    public static void delete(String url, HashMap<String, String> params, Http.HttpListener listener) {
        delete(url, params, true, listener);
    }

    public static void delete(String url, HashMap<String, String> params, boolean useToken, Http.HttpListener listener) {
        if (useToken) {
            FbUser.getUserToken(
                    (success, token) -> {
                        if (success) {
                            HashMap<String, String> headers = new HashMap<String, String>();
                            headers.put("Authorization", "Bearer " + token);
                            // DELETE takes the same path, sending params as body parameters
                            // through the POST sender.
                            Http.delete(url, headers, params, listener);
                        } else
                            listener.onCompleted(false, null);
                    }
            );
        } else
            Http.delete(url, params, listener);
    }

}
