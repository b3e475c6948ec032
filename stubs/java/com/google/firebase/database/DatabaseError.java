// Stand-in for the unavailable Firebase Realtime Database error type (written from the app's
// calls): the app only receives it in onCancelled, which the in-memory tree never calls.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
