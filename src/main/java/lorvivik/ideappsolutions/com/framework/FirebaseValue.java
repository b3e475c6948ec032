/*
 * Turns loosely typed values into boxed numbers. Strings are parsed, matching boxes pass through,
 * and null, empty or other types yield null.
 */
package lorvivik.ideappsolutions.com.framework;

public class FirebaseValue {

    // Parser de modelos Firebase
    // Parsea un valor de Firebase a un valor válido del tipo de datos en el modelo

    /* Int */
    public static Integer parseInt(String value) {
        // A non-empty string that is not a valid integer still throws NumberFormatException; only
        // null or empty input maps to null.
        if(!StringUtils.isNullOrEmpty(value)) {
            return Integer.parseInt(value);
        } else
            return null;
    }

    /**
     * Only an Integer or a String is accepted; a Long, Double or any other type returns null
     * rather than being narrowed.
     */
    public static Integer parseInt(Object value) {
        if(value instanceof Integer)
            return (Integer) value;
        else if(value instanceof String && value != null)
            return parseInt((String)value);
        else
            return null;
    }

    /* Long */
    public static Long parseLong(String value) {
        if(!StringUtils.isNullOrEmpty(value)) {
            return Long.parseLong(value);
        } else
            return null;
    }

    /**
     * Likewise, an Integer passed here returns null, not a widened Long.
     */
    public static Long parseLong(Object value) {
        if(value instanceof Long)
            return (Long) value;
        else if(value instanceof String && value != null)
            return parseLong((String)value);
        else
            return null;
    }

    /* Double */
    public static Double parseDouble(String value) {
        if(!StringUtils.isNullOrEmpty(value)) {
            return Double.parseDouble(value);
        } else
            return null;
    }
}
