/*
 * Starts the default Firebase app from the main activity held by App, then installs the Play
 * Integrity App Check provider; App Check is fetched only after initialization because
 * FirebaseAppCheck.getInstance() reads that default app.
 */
package lorvivik.ideappsolutions.com.firebase;

import com.google.firebase.FirebaseApp;
import com.google.firebase.appcheck.FirebaseAppCheck;
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory;

import lorvivik.ideappsolutions.com.infrastructure.App;

public class FbAppCheck {

    public static void initialize() {
        FirebaseApp.initializeApp(App.mainActivity);

        // Try Play Integrity provider
        FirebaseAppCheck firebaseAppCheck = FirebaseAppCheck.getInstance();
        firebaseAppCheck.installAppCheckProviderFactory(
                PlayIntegrityAppCheckProviderFactory.getInstance());
    }

}
