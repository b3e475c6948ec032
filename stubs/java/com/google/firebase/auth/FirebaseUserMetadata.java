// Stand-in for the unavailable Firebase Auth user metadata (written from the app's calls).
package com.google.firebase.auth;

public interface FirebaseUserMetadata {
    long getCreationTimestamp();
}
