package com.google.firebase.messaging;

import android.content.Context;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;

/**
 * Gives the host (Robolectric, which has no Google Play services) the FCM registration a phone would
 * have: the token is put in firebase-messaging's own token store, so the real getToken() answers it.
 */
public final class HostToken {

    public static void register(Context context, String token) {
        // Reuses the default app when one exists, so initializeApp is not called twice on the same
        // context.
        FirebaseApp app = FirebaseApp.getApps(context).isEmpty() ? FirebaseApp.initializeApp(context) : FirebaseApp.getInstance();
        // Store and Metadata are used without imports, from inside firebase-messaging's own
        // package.
        Store store = new Store(context);
        // Keyed by the app's default sender ID and its current version code, both read through the
        // library's own Metadata.
        store.saveToken("", Metadata.getDefaultSenderId(app), token, new Metadata(context).getAppVersionCode());
        // The shared store is set at once to this test's context: clearing it would let Firebase work left from an
        // earlier test (topic-sync retries, 30 s later) build it again on that test's context, without the token.
        synchronized (FirebaseMessaging.class) {
            try {
                // If the field is absent, the test stops with IllegalStateException instead of
                // running on without the token.
                Field field = FirebaseMessaging.class.getDeclaredField("store");
                field.setAccessible(true);
                field.set(null, store);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
