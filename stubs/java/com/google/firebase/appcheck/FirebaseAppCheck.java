// Stand-in for the unavailable Firebase App Check (written from the app's calls): does nothing.
package com.google.firebase.appcheck;

public class FirebaseAppCheck {
    private static final FirebaseAppCheck INSTANCE = new FirebaseAppCheck();

    private FirebaseAppCheck() {}

    public static FirebaseAppCheck getInstance() {
        return INSTANCE;
    }

    /**
     * Does nothing; Firebase installs the provider.
     */
    public void installAppCheckProviderFactory(AppCheckProviderFactory factory) {
    }
}
