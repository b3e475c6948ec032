package lorvivik.ideappsolutions.com.framework;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Idioma de la app: aplica el idioma elegido por el usuario a los recursos de la activity.
 */
public class Localization {

    // Código del idioma aplicado (null hasta la primera vez).
    public static String languageCode;

    public static void setLocale(Activity activity, String languageCode) {
        // Codes may use '_' but forLanguageTag needs '-', so "es_ES" becomes "es-ES". A null code
        // throws NullPointerException.
        Locale locale = Locale.forLanguageTag(languageCode.replace('_', '-'));
        // Also changes the JVM default locale, which any formatting without an explicit locale
        // uses.
        Locale.setDefault(locale);
        Resources resources = activity.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        // Stored last, so languageCode changes only after the resources were updated.
        Localization.languageCode = languageCode;
    }
}
