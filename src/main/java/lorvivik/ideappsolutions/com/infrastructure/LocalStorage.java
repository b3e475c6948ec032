package lorvivik.ideappsolutions.com.infrastructure;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.models.NotificationSettings;
import lorvivik.ideappsolutions.com.models.UserData;

/**
 * Classe auxiliar que centraliza as operações das SharedPreferences do programa.
 */
public class LocalStorage {

    private static final String KEY_REGISTRATION_TOKEN = "REGISTRATION_TOKEN";
    private static final String KEY_USER_DATA = "USER_DATA";
    private static final String KEY_NOTIFICATION_SETTINGS = "NOTIFICATION_SETTINGS";
    private static final String KEY_NOTIFICATION_ID = "NOTIFICATION_ID";
    private static final String KEY_CHATS_NOTIFICATION_IDS = "CHATS_NOTIFICATION_IDS";
    private static final String KEY_CHANNELS_NOTIFICATION_IDS = "CHANNELS_NOTIFICATION_IDS";
    private static final String KEY_CHANNELS_NOTIFICATION_CHANNEL_IDS = "CHANNELS_NOTIFICATION_CHANNEL_IDS";
    private static final String KEY_UNLOCKED_PICK_IDS = "UNLOCKED_PICK_IDS";

    /**
     * Recupera o token de registo (de dispositivo) guardado nas shared preferences.
     * @param context O contexto a partir do qual a função é chamada.
     * @return O token de registo.
     */
    public static String getRegistrationToken(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when no token has been stored yet or after it has been cleared.
        return prefs.getString(KEY_REGISTRATION_TOKEN, null);
    }

    /**
     * Guarda o token de registo (de dispositivo) guardado nas shared preferences.
     * @param context O contexto a partir do qual a função é chamada.
     * @param registrationToken O token de registo. Pode ser null, para limpar o valor.
     */
    public static void setRegistrationToken(Context context, String registrationToken) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        // Storing null removes the key, so getRegistrationToken returns null again afterwards.
        edit.putString(KEY_REGISTRATION_TOKEN, registrationToken);
        edit.apply();
    }

    /**
     * Recupera o UserData guardado nas shared preferences.
     * O UserData contém informação do perfil do utilizador atualmente autenticado.
     * @param context O contexto a partir do qual a função é chamada.
     * @return O UserData.
     */
    public static UserData getUserData(Context context) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String userDataStr = prefs.getString(KEY_USER_DATA, null);
            if (userDataStr != null) {
                // Stored as a JSON string. Corrupt JSON is caught below and treated as no user,
                // returning null.
                JSONObject userDataObj = new JSONObject(userDataStr);
                UserData userData = new UserData();
                // optString with a null fallback keeps absent fields null. If a field was stored
                // as JSON null it reads back as the text "null", which isNullOrEmptyApi treats as
                // absent.
                userData.bannerColor = userDataObj.optString("bannerColor", null);
                userData.bannerImage = userDataObj.optString("bannerImage", null);
                userData.email = userDataObj.optString("email", null);
                userData.image = userDataObj.optString("image", null);
                userData.name = userDataObj.optString("name", null);
                // Missing boolean flags default to false, so older saved data without a field
                // reads as not tipster, not active and not public.
                userData.isTipster = userDataObj.optBoolean("isTipster", false);
                userData.alias = userDataObj.optString("alias", null);
                userData.isActive = userDataObj.optBoolean("isActive", false);
                userData.isPublic = userDataObj.optBoolean("isPublic", false);
                return userData;
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Guarda o UserData guardado nas shared preferences.
     * @param context O contexto a partir do qual a função é chamada.
     * @param data O UserData. Pode ser null, para limpar o valor.
     */
    public static void setUserData(Context context, UserData data) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        if (data != null) {
            try {
                JSONObject userDataObj = new JSONObject();
                // null fields are left out of the object by JSONObject.put, which is why reading
                // uses opt methods with fallbacks.
                userDataObj.put("bannerColor", data.bannerColor);
                userDataObj.put("bannerImage", data.bannerImage);
                userDataObj.put("email", data.email);
                userDataObj.put("image", data.image);
                userDataObj.put("name", data.name);
                userDataObj.put("isTipster", data.isTipster);
                userDataObj.put("alias", data.alias);
                userDataObj.put("isActive", data.isActive);
                userDataObj.put("isPublic", data.isPublic);
                // If serialisation fails, the previous stored value is kept and is not removed.
                edit.putString(KEY_USER_DATA, userDataObj.toString());
            } catch (JSONException ignored) {}
        }
        else {
            // Clearing the user data makes getUserData return null.
            edit.remove(KEY_USER_DATA);
        }
        edit.apply();
    }

    /**
     * Recupera as notificationSettings guardadas nas shared preferences.
     * Inclui informação de configuração de sons de notificação e vibração.
     * @param context O contexto a partir do qual a função é chamada.
     * @return As notificationSettings.
     */
    public static HashMap<String, NotificationSettings> getNotificationSettings(Context context) {
        // Any failure returns the entries parsed before it, and an empty map when nothing is
        // stored, never null.
        HashMap<String, NotificationSettings> result = new HashMap<>();
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String str = prefs.getString(KEY_NOTIFICATION_SETTINGS, null);
            if (str != null) {
                JSONArray arr = new JSONArray(str);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    NotificationSettings notificationSettings = new NotificationSettings();

                    String toneUriStr = obj.optString("toneUri");
                    // An empty or missing toneUri is read as null, matching the null written by
                    // setNotificationSettings.
                    notificationSettings.toneUri = !StringUtils.isNullOrEmpty(toneUriStr) ? Uri.parse(toneUriStr) : null;
                    // getString and getInt throw on a missing field. That ends parsing of this and
                    // all later entries, so those channels lose their settings.
                    notificationSettings.toneTitle = obj.getString("toneTitle");
                    // Vibration is stored as an enum ordinal. Reordering or removing
                    // VibrationOptions constants changes how saved values are read, and an
                    // out-of-range index aborts the rest of the load.
                    notificationSettings.vibration = NotificationSettings.VibrationOptions.values()[obj.getInt("vibration")];

                    String channelUid = obj.getString("channelUid");
                    // Entries are keyed by channelUid. If two entries share a uid, the later one
                    // wins.
                    result.put(channelUid, notificationSettings);
                }
            }
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * Guarda as notificationSettings guardadas nas shared preferences.
     * @param context O contexto a partir do qual a função é chamada.
     * @param notificationSettings As notificationSettings.
     */
    public static void setNotificationSettings(Context context, HashMap<String, NotificationSettings> notificationSettings) {
        JSONArray arr = new JSONArray();
        // The whole map replaces the stored array, so entries left out of the map are deleted.
        for (Map.Entry<String, NotificationSettings> kvp : notificationSettings.entrySet()) {
            NotificationSettings value = kvp.getValue();

            try {
                JSONObject obj = new JSONObject();
                obj.put("channelUid", kvp.getKey());
                obj.put("toneUri", value.toneUri != null ? value.toneUri.toString() : null);
                obj.put("toneTitle", value.toneTitle);
                // A null vibration throws here and only this entry is skipped.
                obj.put("vibration", value.vibration.ordinal());
                arr.put(obj);
            } catch (Exception ignored) {}
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(KEY_NOTIFICATION_SETTINGS, arr.toString());
        edit.apply();
    }

    /**
     * Gera um ID de notificação incremental e atualiza a variável guardada nas shared preferences.
     * @param context O contexto a partir do qual a função é chamada.
     * @return O ID gerado.
     */
    public static int getNewNotificationId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Unlike NotificationServiceHelper, this counter is pre-incremented, so the first ID
        // returned is 1. It lives in the default preferences under a different key.
        int notificationId = prefs.getInt(KEY_NOTIFICATION_ID, 0) + 1;
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(KEY_NOTIFICATION_ID, notificationId);
        // apply writes asynchronously. Two calls made quickly still see the updated in-memory
        // value, so they do not return the same ID.
        edit.apply();
        return notificationId;
    }

    /**
     * Recupera o notification IDs guardados nas shared preferences na secção das conversas/chats de utilizadores.
     * @param context O contexto a partir do qual a função é chamada.
     * @return O dicionário com os notification IDs.
     */
    public static HashMap<String, Integer> getChatsNotificationIds(Context context) {
        return getMapIds(context, KEY_CHATS_NOTIFICATION_IDS);
    }

    /**
     * Recupera o notification IDs guardados nas shared preferences na secção dos canais de tipsters.
     * @param context O contexto a partir do qual a função é chamada.
     * @return O dicionário com os notification IDs.
     */
    public static HashMap<String, Integer> getChannelsNotificationIds(Context context) {
        return getMapIds(context, KEY_CHANNELS_NOTIFICATION_IDS);
    }

    /**
     * Recupera o notification channels IDs guardados nas shared preferences na secção dos canais de tipsters.
     * @param context O contexto a partir do qual a função é chamada.
     * @return O dicionário com os notification channels IDs.
     */
    private static HashMap<String, Integer> getChannelNotificationChannelsIds(Context context) {
        return getMapIds(context, KEY_CHANNELS_NOTIFICATION_CHANNEL_IDS);
    }

    /**
     * Recupera o notification channel ID de um canal identificado por channelUid.
     * @param context O contexto a partir do qual a função é chamada.
     * @param channelUid O UID do canal pretendido.
     * @return O notification channel ID.
     */
    public static String getChannelNotificationChannelId(Context context, String channelUid) {
        HashMap<String, Integer> channelNotificationChannelsIds = getChannelNotificationChannelsIds(context);
        // A channel never rotated gets suffix 0. For example, uid "abc" gives "abc_0".
        int currentId = channelNotificationChannelsIds.getOrDefault(channelUid, 0);
        // String.format uses the default locale, so %d may produce non-ASCII digits on some
        // locales.
        return String.format("%s_%d", channelUid, currentId);
    }

    /**
     * Gera um novo notification channel ID de um canal identificado por channelUid.
     * @param context O contexto a partir do qual a função é chamada.
     * @param channelUid O UID do canal pretendido.
     * @return O novo notification channel ID.
     */
    public static String getNewChannelNotificationChannelId(Context context, String channelUid) {
        HashMap<String, Integer> channelNotificationChannelsIds = getChannelNotificationChannelsIds(context);
        // Each call bumps the suffix and persists it. "abc_0" becomes "abc_1", so a new
        // notification channel can be created under a fresh ID. getChannelNotificationChannelId
        // then returns this new value.
        int currentId = channelNotificationChannelsIds.getOrDefault(channelUid, 0) + 1;
        channelNotificationChannelsIds.put(channelUid, currentId);
        setMapIds(context, KEY_CHANNELS_NOTIFICATION_CHANNEL_IDS, channelNotificationChannelsIds);
        return String.format("%s_%d", channelUid, currentId);
    }

    /**
     * The maps are stored as a JSON array of {uid, notificationId} objects. Any parse error keeps
     * the entries read so far.
     */
    private static HashMap<String, Integer> getMapIds(Context context, String key) {
        HashMap<String, Integer> result = new HashMap<>();
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String str = prefs.getString(key, null);
            if (str != null) {
                JSONArray arr = new JSONArray(str);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    result.put(obj.getString("uid"), obj.getInt("notificationId"));
                }
            }
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * Guarda o notification IDs na secção das conversas/chats de utilizadores.
     * @param context O contexto a partir do qual a função é chamada.
     * @param chatsNotificationIds O dicionário com os notification IDs.
     */
    public static void setChatsNotificationIds(Context context, HashMap<String, Integer> chatsNotificationIds) {
        setMapIds(context, KEY_CHATS_NOTIFICATION_IDS, chatsNotificationIds);
    }

    /**
     * Guarda o notification IDs na secção dos canais de tipsters.
     * @param context O contexto a partir do qual a função é chamada.
     * @param channelsNotificationIds O dicionário com os notification IDs.
     */
    public static void setChannelsNotificationIds(Context context, HashMap<String, Integer> channelsNotificationIds) {
        setMapIds(context, KEY_CHANNELS_NOTIFICATION_IDS, channelsNotificationIds);
    }

    private static void setMapIds(Context context, String key, HashMap<String, Integer> ids) {
        JSONArray arr = new JSONArray();
        // This rewrites the whole array for the key, so callers must pass the complete map, not
        // only the changes.
        for (Map.Entry<String, Integer> kvp : ids.entrySet()) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("uid", kvp.getKey());
                obj.put("notificationId", kvp.getValue());
                arr.put(obj);
            } catch (Exception ignored) {}
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, arr.toString());
        edit.apply();
    }

    /**
     * Recupera os IDs das picks que foram desbloqueadas.
     * @param context O contexto a partir do qual a função é chamada.
     * @return A JSONArray com os IDs das picks.
     */
    public static JSONArray getUnlockedPickIds(Context context) {
        // Never returns null. Missing or corrupt data gives an empty array.
        JSONArray result = null;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String str = prefs.getString(KEY_UNLOCKED_PICK_IDS, null);
            if (str != null)
                result = new JSONArray(str);
        } catch (Exception ignored) {}

        if (result == null)
            result = new JSONArray();

        return result;
    }

    /**
     * Guarda os IDs das picks que foram desbloqueadas.
     * @param context O contexto a partir do qual a função é chamada.
     * @param pickIds A JSONArray com os IDs das picks.
     */
    public static void setUnlockedPickIds(Context context, JSONArray pickIds) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        // The array is saved as given. Duplicate IDs are not removed.
        edit.putString(KEY_UNLOCKED_PICK_IDS, pickIds.toString());
        edit.apply();
    }
}
