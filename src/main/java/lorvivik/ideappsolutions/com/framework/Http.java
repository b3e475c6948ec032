/*
 * Callback wrappers over the AndroidNetworking library for GET, POST, PUT, DELETE and multipart
 * upload requests that expect JSON back. Each request reports once through a listener with a
 * success flag and a body, where success means a non-null body arrived. On error, GET passes null,
 * while the POST-style and upload paths try to parse the error body as JSON. PUT and DELETE build
 * their own request type but then share post(builder, ...), so they send parameters and report
 * errors the same way.
 */
package lorvivik.ideappsolutions.com.framework;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Http {

    /**
     * jsonBody may be null on failure; for POST-style calls it may hold a parsed error payload
     * while success is false.
     */
    public interface HttpListener {
        void onCompleted(boolean success, JSONObject jsonBody);
    }

    public interface HttpListenerArray {
        void onCompleted(boolean success, JSONArray jsonBody);
    }

    // GET

    public static void get(String url, HttpListener listener) {
        get(url, null, listener);
    }

    public static void get(String url, HashMap<String, String> headers, HttpListener listener) {
        ANRequest.GetRequestBuilder builder = AndroidNetworking.get(url);
        if (headers != null) builder.addHeaders(headers);

        // Any error, whatever its status or body, is reported as false with null, so GET callers
        // see no error details.
        builder.build().getAsJSONObject(new JSONObjectRequestListener() {

            @Override
            public void onResponse(JSONObject jsonBody) {
                // success depends only on a non-null body, not on a status code.
                listener.onCompleted(jsonBody != null, jsonBody);
            }

            @Override
            public void onError(ANError anError) {
                listener.onCompleted(false, null);
            }
        });
    }

    // GET JSONArray

    public static void getArray(String url, HttpListenerArray listener) {
        getArray(url, null, listener);
    }

    public static void getArray(String url, HashMap<String, String> headers, HttpListenerArray listener) {
        ANRequest.GetRequestBuilder builder = AndroidNetworking.get(url);
        if (headers != null)
            builder.addHeaders(headers);

        builder.build().getAsJSONArray(new JSONArrayRequestListener() {

            @Override
            public void onResponse(JSONArray jsonBody) {
                listener.onCompleted(jsonBody != null, jsonBody);
            }

            @Override
            public void onError(ANError anError) {
                listener.onCompleted(false, null);
            }
        });
    }

    // POST

    public static void post(String url, HashMap<String, String> params, HttpListener listener) {
        post(url, null, params, listener);
    }

    public static void post(String url, HashMap<String, String> headers, HashMap<String, String> params, HttpListener listener) {
        ANRequest.PostRequestBuilder builder = AndroidNetworking.post(url);
        post(builder, headers, params, listener);
    }

    /**
     * Shared sender for POST, PUT and DELETE. params go as body parameters, null maps are skipped,
     * and the response must parse as a JSON object.
     */
    public static void post(ANRequest.PostRequestBuilder builder, HashMap<String, String> headers, HashMap<String, String> params, HttpListener listener) {

        if (headers != null) builder.addHeaders(headers);
        if(params != null) builder.addBodyParameter(params);

        builder.build().getAsJSONObject(new JSONObjectRequestListener() {

            @Override
            public void onResponse(JSONObject jsonBody) {
                listener.onCompleted(jsonBody != null, jsonBody);
            }

            @Override
            public void onError(ANError anError) {
                // A missing or non-JSON error body makes the JSONObject constructor throw. The
                // trace is printed and the listener still gets false with null, so it is called
                // exactly once either way.
                JSONObject jsonBody = null;
                try {
                    String errorBody = anError.getErrorBody();
                    jsonBody = new JSONObject(errorBody);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                listener.onCompleted(false, jsonBody);
            }
        });
    }

    // Upload

    /** Upload file */
    public static void upload(String url, HashMap<String, String> params, HashMap<String, File> files, HttpListener listener) {
        upload(url, null, params, files, listener);
    }

    /** Upload file + params */
    public static void upload(String url, HashMap<String, String> headers, HashMap<String, String> params,
                              HashMap<String, File> files, HttpListener listener) {
        ANRequest.MultiPartBuilder builder = AndroidNetworking.upload(url);
        upload(builder, headers, params, files, listener);
    }

    /** Upload file + params */
    public static void upload(ANRequest.MultiPartBuilder builder, HashMap<String, String> headers,
                              HashMap<String, String> params, HashMap<String, File> files, HttpListener listener) {

        // params become multipart fields and files become multipart file parts, each map entry
        // adding one; null maps are skipped.
        if(headers != null) builder.addHeaders(headers);
        if(params != null) builder.addMultipartParameter(params);
        if(files != null) builder.addMultipartFile(files);

        builder.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onCompleted(response != null, response);
            }

            @Override
            public void onError(ANError error) {
                // Same error handling as post, except a parse failure is silently ignored.
                JSONObject errorBody = null;
                try {
                    errorBody = new JSONObject(error.getErrorBody());
                } catch (Exception e) { /*sin errorBody*/ }

                listener.onCompleted(false, errorBody);
            }
        });
    }

    public static void put(String url, HashMap<String, String> params, HttpListener listener) {
        put(url, null, params, listener);
    }

    public static void put(String url, HashMap<String, String> headers, HashMap<String, String> params, HttpListener listener) {
        // PUT reuses the POST sender because AndroidNetworking returns a PostRequestBuilder for it
        // too.
        ANRequest.PostRequestBuilder builder = AndroidNetworking.put(url);
        post(builder, headers, params, listener);
    }

    public static void delete(String url, HashMap<String, String> params, HttpListener listener) {
        delete(url, null, params, listener);
    }

    public static void delete(String url, HashMap<String, String> headers, HashMap<String, String> params, HttpListener listener) {
        // DELETE likewise gets a PostRequestBuilder and so shares the POST sender and its error
        // parsing.
        ANRequest.PostRequestBuilder builder = AndroidNetworking.delete(url);
        post(builder, headers, params, listener);
    }

}
