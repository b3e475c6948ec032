package lorvivik.ideappsolutions.com.framework;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;

/**
 * Colores: lectura de los colores del servidor y tintado de fondos y primeros planos.
 */
public class ColorUtils {

    // Acepta "#RRGGBB", "#AARRGGBB" o los mismos sin '#'.
    public static int fromString(String color) {
        // A null color throws NullPointerException. Any other string that parseColor rejects
        // throws IllegalArgumentException, e.g. "red" becomes "#red".
        return Color.parseColor(color.startsWith("#") ? color : "#" + color);
    }

    public static void setBackgroundTintColor(View view, int color) {
        view.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    public static void setForegroundTintColor(View view, int color) {
        view.setForegroundTintList(ColorStateList.valueOf(color));
    }
}
