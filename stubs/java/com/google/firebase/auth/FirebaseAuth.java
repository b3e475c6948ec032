// Stand-in for the unavailable Firebase Auth (written from the app's calls): e-mail/password
// sign-in against the accounts of standin.FirebaseStandIn; results and auth-state callbacks
// arrive asynchronously on the main looper.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.FirebaseStandIn;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private static volatile FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private FirebaseAuth() {}

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Glue for standin.FirebaseStandIn.reset(): nobody signed in, no listeners. */
    public static void resetForTest() {
        currentUser = null;
        listeners.clear();
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            String uid = FirebaseStandIn.uidForEmail(email);
            JSONObject account = uid == null ? null : FirebaseStandIn.account(uid);
            if (account == null) {
                // This is a plain FirebaseAuthException, whereas Firebase throws its subclass
                // FirebaseAuthInvalidUserException here and
                // FirebaseAuthInvalidCredentialsException for a wrong password. Only getErrorCode
                // behaves alike.
                source.setException(new FirebaseAuthException("ERROR_USER_NOT_FOUND",
                        "There is no user record corresponding to this identifier."));
            } else if (account.optBoolean("disabled")) {
                // As Firebase does: a disabled account answers USER_DISABLED before the password is checked.
                source.setException(new FirebaseAuthException("ERROR_USER_DISABLED",
                        "The user account has been disabled by an administrator."));
            } else if (!account.optString("password").equals(password)) {
                source.setException(new FirebaseAuthException("ERROR_WRONG_PASSWORD",
                        "The password is invalid or the user does not have a password."));
            } else {
                FirebaseUser user = new FirebaseUser(uid, account.optLong("creationTimestamp"));
                currentUser = user;
                notifyListeners();
                source.setResult(new AuthResult() { });
            }
        });
        return source.getTask();
    }

    /**
     * Answers at once from a local lookup and sends no e-mail; Firebase's Task completes only
     * after its server replies.
     */
    public Task<Void> sendPasswordResetEmail(String email) {
        if (FirebaseStandIn.uidForEmail(email) == null)
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier."));
        return Tasks.forResult(null);
    }

    /**
     * The body is empty, so the code is ignored, while Firebase uses it for the language of the
     * e-mails it sends.
     */
    public void setLanguageCode(String languageCode) {
    }

    public void signOut() {
        if (currentUser != null) {
            currentUser = null;
            notifyListeners();
        }
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listeners.contains(listener)) listener.onAuthStateChanged(this);
        });
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        for (AuthStateListener l : listeners)
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listeners.contains(l)) l.onAuthStateChanged(this);
            });
    }
}
