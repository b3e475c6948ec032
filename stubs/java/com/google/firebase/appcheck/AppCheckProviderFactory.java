// Stand-in for the unavailable Firebase App Check provider factory type (written from the app's
// calls).
package com.google.firebase.appcheck;

/**
 * Lacks the create(FirebaseApp) method of Firebase's interface.
 */
public interface AppCheckProviderFactory {
}
