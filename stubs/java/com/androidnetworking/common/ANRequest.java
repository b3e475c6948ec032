// Replacement for ANRequest of Fast Android Networking, written from the app's calls: GET, form POST/PUT/
// DELETE and multipart builders; real HTTP through OkHttp on a background thread, answers on the main
// thread. onResponse only for a 2xx answer whose body parses as JSON; otherwise onError (with the body of
// a non-2xx answer in getErrorBody()). Null form values are left out.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ANRequest {

    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "AndroidNetworking");
        thread.setDaemon(true);
        return thread;
    });

    private final Request request;

    ANRequest(Request request) {
        this.request = request;
    }

    public void getAsJSONObject(JSONObjectRequestListener listener) {
        send(JSONObject::new, new Callback<JSONObject>() {
            public void onResponse(JSONObject value) { listener.onResponse(value); }
            public void onError(ANError error) { listener.onError(error); }
        });
    }

    public void getAsJSONArray(JSONArrayRequestListener listener) {
        send(JSONArray::new, new Callback<JSONArray>() {
            public void onResponse(JSONArray value) { listener.onResponse(value); }
            public void onError(ANError error) { listener.onError(error); }
        });
    }

    private interface Parser<T> { T parse(String body) throws Exception; }

    private interface Callback<T> {
        void onResponse(T value);
        void onError(ANError error);
    }

    private <T> void send(Parser<T> parser, Callback<T> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            try (Response response = CLIENT.newCall(request).execute()) {
                String body = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful()) {
                    // The status code only goes into the message here; Fast Android Networking's
                    // ANError also gives it through getErrorCode().
                    ANError error = new ANError("HTTP " + response.code(), body, null);
                    main.post(() -> callback.onError(error));
                    return;
                }
                T value;
                try {
                    value = parser.parse(body);
                } catch (Exception e) {
                    // In the library, parseError and connectionError come from getErrorDetail();
                    // here they are only the exception message.
                    ANError error = new ANError("parseError", null, e);
                    main.post(() -> callback.onError(error));
                    return;
                }
                main.post(() -> callback.onResponse(value));
            } catch (Exception e) {
                ANError error = new ANError("connectionError", null, e);
                main.post(() -> callback.onError(error));
            }
        });
    }

    private static void addHeaders(Request.Builder builder, Map<String, String> headers) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
    }

    public static class GetRequestBuilder {
        private final Request.Builder builder;

        public GetRequestBuilder(String url) {
            builder = new Request.Builder().url(url);
        }

        public GetRequestBuilder addHeaders(Map<String, String> headers) {
            ANRequest.addHeaders(builder, headers);
            return this;
        }

        public ANRequest build() {
            return new ANRequest(builder.get().build());
        }
    }

    public static class PostRequestBuilder {
        private final Request.Builder builder;
        private final String method;
        private final Map<String, String> fields = new LinkedHashMap<>();

        public PostRequestBuilder(String url, String method) {
            builder = new Request.Builder().url(url);
            this.method = method;
        }

        public PostRequestBuilder addHeaders(Map<String, String> headers) {
            ANRequest.addHeaders(builder, headers);
            return this;
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            fields.put(key, value);
            return this;
        }

        public PostRequestBuilder addBodyParameter(Map<String, String> parameters) {
            fields.putAll(parameters);
            return this;
        }

        public ANRequest build() {
            FormBody.Builder body = new FormBody.Builder();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (field.getValue() != null) body.add(field.getKey(), field.getValue());
            }
            return new ANRequest(builder.method(method, body.build()).build());
        }
    }

    public static class MultiPartBuilder {
        private final Request.Builder builder;
        private final Map<String, String> parameters = new LinkedHashMap<>();
        private final Map<String, File> files = new LinkedHashMap<>();

        public MultiPartBuilder(String url) {
            builder = new Request.Builder().url(url);
        }

        public MultiPartBuilder addHeaders(Map<String, String> headers) {
            ANRequest.addHeaders(builder, headers);
            return this;
        }

        public MultiPartBuilder addMultipartParameter(Map<String, String> parameters) {
            this.parameters.putAll(parameters);
            return this;
        }

        public MultiPartBuilder addMultipartFile(Map<String, File> files) {
            this.files.putAll(files);
            return this;
        }

        public ANRequest build() {
            MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                if (parameter.getValue() != null) body.addFormDataPart(parameter.getKey(), parameter.getValue());
            }
            for (Map.Entry<String, File> file : files.entrySet()) {
                if (file.getValue() == null) continue;
                String type = URLConnection.guessContentTypeFromName(file.getValue().getName());
                MediaType mediaType = MediaType.parse(type != null ? type : "application/octet-stream");
                body.addFormDataPart(file.getKey(), file.getValue().getName(), RequestBody.create(file.getValue(), mediaType));
            }
            return new ANRequest(builder.post(body.build()).build());
        }
    }
}
