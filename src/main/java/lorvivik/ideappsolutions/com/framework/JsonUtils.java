/*
 * Null-tolerant readers for org.json objects. Each returns a boxed value, or null when the field
 * is missing, holds JSON null or cannot be read as the requested type. The primitive overloads
 * swap that null for a caller default, and optDateUTC chains optString into Fecha's ISO instant
 * parser.
 */
package lorvivik.ideappsolutions.com.framework;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    public static Integer optInt(JSONObject json, String fieldName) {
        // isNull is true both for an absent key and for an explicit JSON null, so callers cannot
        // tell the two apart.
        if(json.isNull(fieldName)) return null;

        try {
            // A type mismatch surfaces as JSONException and becomes null instead of propagating.
            return json.getInt(fieldName);
        } catch (JSONException e) {
            return null;
        }
    }

    public static int optInt(JSONObject json, String fieldName, int defaultValue) {
        Integer value = optInt(json, fieldName);
        return (value == null) ? defaultValue : value;
    }

    public static Long optLong(JSONObject json, String fieldName) {
        if(json.isNull(fieldName)) return null;

        try {
            return json.getLong(fieldName);
        } catch (JSONException e) {
            return null;
        }
    }

    public static Boolean optBoolean(JSONObject json, String fieldName) {
        if(json.isNull(fieldName)) return null;

        try {
            return json.getBoolean(fieldName);
        } catch (JSONException e) {
            return null;
        }
    }

    public static Double optDouble(JSONObject json, String fieldName) {
        if (json.isNull(fieldName)) return null;

        try {
            return json.getDouble(fieldName);
        } catch (JSONException e) {
            return null;
        }
    }

    public static double optDouble(JSONObject json, String fieldName, double defaultValue) {

        Double value = optDouble(json, fieldName);
        return (value == null) ? defaultValue : value;
    }

    public static String optString(JSONObject json, String fieldName) {
        if(json.isNull(fieldName)) return null;

        try {
            return json.getString(fieldName);
        } catch (JSONException e) {
            return null;
        }
    }

    public static Date optDateUTC(JSONObject json, String fieldName, String timeZone) {
        String string = optString(json, fieldName);
        // Missing, null or empty strings return null before parsing, and unparseable text also
        // ends as null inside Fecha.parseDateTimeISOStringUTC.
        if(StringUtils.isNullOrEmpty(string)) return null;

        return Fecha.parseDateTimeISOStringUTC(string);
    }
}
