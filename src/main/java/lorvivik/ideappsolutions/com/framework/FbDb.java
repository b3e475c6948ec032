package lorvivik.ideappsolutions.com.framework;

import com.google.firebase.database.DataSnapshot;

/**
 * Lectura de hijos de un DataSnapshot con valor por defecto cuando faltan o no son del tipo.
 */
public class FbDb {

    public static String getChildValueOrDefaultString(DataSnapshot snapshot, String child, String defaultValue) {
        Object value = snapshot.child(child).getValue();
        // Any non-null value is turned into text, so a stored number 5 gives "5". Only a missing
        // child or null value gives the default.
        return value != null ? value.toString() : defaultValue;
    }

    // Firebase devuelve los números como Long (o Double).
    public static Integer getChildValueOrDefaultInt(DataSnapshot snapshot, String child, Integer defaultValue) {
        Object value = snapshot.child(child).getValue();
        // intValue() truncates, so 2.9 gives 2, and a Long outside int range keeps only its low
        // bits. Text such as "5" gives the default.
        return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : defaultValue;
    }

    public static Long getChildValueOrDefaultLong(DataSnapshot snapshot, String child, Long defaultValue) {
        Object value = snapshot.child(child).getValue();
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : defaultValue;
    }

    public static Boolean getChildValueOrDefaultBoolean(DataSnapshot snapshot, String child, Boolean defaultValue) {
        Object value = snapshot.child(child).getValue();
        // Only a stored Boolean counts. The text "true" gives the default.
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }
}
