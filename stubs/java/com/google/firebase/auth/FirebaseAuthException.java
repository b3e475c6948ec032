// Stand-in for the unavailable Firebase Auth exception (written from the app's calls): carries
// the error code the app checks (e.g. ERROR_USER_DISABLED).
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {
    private final String errorCode;

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
