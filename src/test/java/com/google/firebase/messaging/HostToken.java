package com.google.firebase.messaging;

import android.content.Context;

import com.google.firebase.FirebaseApp;

/**
 * Gives the host (Robolectric, which has no Google Play services) the FCM registration a phone would
 * have: the token is put in firebase-messaging's own token store, so the real getToken() answers it.
 */
public final class HostToken {

    public static void register(Context context, String token) {
        FirebaseApp app = FirebaseApp.getApps(context).isEmpty() ? FirebaseApp.initializeApp(context) : FirebaseApp.getInstance();
        FirebaseMessaging.clearStoreForTest();
        new Store(context).saveToken("", Metadata.getDefaultSenderId(app), token, new Metadata(context).getAppVersionCode());
    }
}
