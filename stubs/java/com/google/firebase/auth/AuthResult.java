// Stand-in for the unavailable Firebase Auth sign-in result (written from the app's calls: only
// used as the result type of the sign-in Task).
package com.google.firebase.auth;

/**
 * Has no getUser(), unlike Firebase's.
 */
public interface AuthResult {
}
