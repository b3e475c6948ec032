package lorvivik.ideappsolutions.com.framework;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A classe NotificationServiceHelper é uma utilidade que facilita a geração de IDs de notificação.
 */
public class NotificationServiceHelper {
    private static int notificationIdCounter = 0;

    private static final String PREFS_NAME = "NotificationPrefs";
    private static final String NOTIFICATION_ID_COUNTER_KEY = "notificationIdCounter";

    /**
     * Gera um ID de notificação incremental e atualiza o contador global.
     * @param context O contexto a partir do qual a função é chamada.
     * @return O novo ID de notificação.
     */
    public static int generateNotificationId(Context context) {
        // The counter is kept in its own preferences file, apart from the default preferences used
        // by LocalStorage, so the two sequences never share a value.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int notificationId = prefs.getInt(NOTIFICATION_ID_COUNTER_KEY, 0);

        // The value read is returned and the next one is stored. The first call on a fresh install
        // returns 0, then 1, 2 and so on.
        notificationIdCounter = notificationId + 1;
        prefs.edit().putInt(NOTIFICATION_ID_COUNTER_KEY, notificationIdCounter).apply();

        return notificationId;
    }
}
