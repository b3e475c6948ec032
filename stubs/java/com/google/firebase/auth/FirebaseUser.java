// Stand-in for the unavailable Firebase Auth user (written from the app's calls): uid, ID token
// (which standin.FirebaseStandIn.uidForIdToken maps back) and creation time.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import standin.FirebaseStandIn;

public class FirebaseUser {
    private final String uid;
    private final long creationTimestamp;

    FirebaseUser(String uid, long creationTimestamp) {
        this.uid = uid;
        this.creationTimestamp = creationTimestamp;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Ignores forceRefresh and mints a new token each call, unlike Firebase's token cache.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        JSONObject account = FirebaseStandIn.account(uid);
        if (account == null || account.optBoolean("disabled"))
            return Tasks.forException(new FirebaseAuthException(account == null ? "ERROR_USER_NOT_FOUND" : "ERROR_USER_DISABLED",
                    "The user's credential is no longer valid."));
        // Read back by standin.FirebaseStandIn.uidForIdToken.
        return Tasks.forResult(new GetTokenResult("sit." + uid + "." + System.nanoTime()));
    }

    public FirebaseUserMetadata getMetadata() {
        return () -> creationTimestamp;
    }
}
