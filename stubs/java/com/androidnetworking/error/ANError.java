// Replacement for ANError of Fast Android Networking, written from the app's calls: the raw body of a
// non-2xx answer (null when the request failed or the JSON could not be parsed).
package com.androidnetworking.error;

public class ANError extends Exception {

    private final String errorBody;

    public ANError(String message, String errorBody, Throwable cause) {
        super(message, cause);
        this.errorBody = errorBody;
    }

    public String getErrorBody() {
        return errorBody;
    }
}
