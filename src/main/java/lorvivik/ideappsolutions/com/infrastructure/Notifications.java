/*
 * Builds Android notification channels and dismisses posted notifications for chats and channels.
 * createNotificationChannel does the work for all three channel kinds. The service and
 * direct-message channels use fixed ids and default settings. A per-channel id comes from
 * LocalStorage, together with any settings saved for that channel uid. Dismissal reads the
 * notification id that LocalStorage recorded for a user or channel, cancels it, and writes the map
 * back without that entry. Three static uid fields hold shared state, and clearUids resets all of
 * them together.
 */
package lorvivik.ideappsolutions.com.infrastructure;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;

import java.util.HashMap;

import lorvivik.ideappsolutions.com.models.NotificationSettings;

public class Notifications {

    /**
     * Static and mutable, so every caller sees the same value; clearUids nulls this field and the
     * next two at once.
     */
    public static String chatUserUid;
    public static String channelUid;
    public static String activityChannelUid;
    public static final String NOTIFICATION_CHANNEL_ID_CHATS = "NOTIFICATION_CHANNEL_ID_CHATS";
    public static final String NOTIFICATION_SERVICE_MESSAGES = "NOTIFICATION_SERVICE_MESSAGES";

    /**
     * Registers a channel with high importance, public lockscreen visibility, the tone from
     * settings and a vibration pattern chosen from settings.vibration. Android applies sound and
     * vibration only when a channel id is first created. A later call with the same id updates the
     * name and description but keeps the earlier sound and vibration.
     */
    public static void createNotificationChannel(Context context, String id, String name, String description, NotificationSettings settings) {
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(description);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        channel.setSound(settings.toneUri, audioAttributes);
        // Each pattern alternates off and on durations in milliseconds, starting with a delay.
        // Corta waits 100, vibrates 500, pauses 200 and vibrates 500. The default branch, reached
        // by Predeterminada, vibrates 1000 twice with a 500 pause between.
        switch (settings.vibration) {
            case Desactivada:
                channel.setVibrationPattern(new long[]{0 });
                break;
            case Corta:
                channel.setVibrationPattern(new long[]{100, 500, 200, 500});
                break;
            case Larga:
                channel.setVibrationPattern(new long[]{100, 2000, 1000, 2000, 1000, 2000});
                break;
            default:
                channel.setVibrationPattern(new long[] { 100, 1000, 500, 1000});
                break;
        }
        // Runs for every option, including Desactivada, whose pattern is a single zero delay with
        // no on segment.
        channel.enableVibration(true);

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    public static void createServiceNotificationsChannel(Context context) {
        String id = NOTIFICATION_SERVICE_MESSAGES;
        String name = "Mensajes de notificación";
        String description = "Mensajes de notificación";
        NotificationSettings settings = NotificationSettings.getDefault(context);
        createNotificationChannel(context, id, name, description, settings);
    }

    public static void createChatsNotificationChannel(Context context) {
        String id = NOTIFICATION_CHANNEL_ID_CHATS;
        String name = "Mensajes directos";
        String description = "Mensajes directos";
        NotificationSettings settings = NotificationSettings.getDefault(context);
        createNotificationChannel(context, id, name, description, settings);
    }

    /**
     * Settings saved under this channel uid are used when present; otherwise the device default
     * tone and Predeterminada vibration apply.
     */
    public static void createChannelNotificationChannel(Context context, String channelUid, String channelName) {
        String id = LocalStorage.getChannelNotificationChannelId(context, channelUid);
        String name = channelName;
        String description = channelName;
        HashMap<String, NotificationSettings> map = LocalStorage.getNotificationSettings(context);
        NotificationSettings settings = map.get(channelUid);
        if (settings == null)
            settings = NotificationSettings.getDefault(context);
        createNotificationChannel(context, id, name, description, settings);
    }

    /**
     * Needs the same channelUid used at creation, because the channel id is derived from it
     * through LocalStorage.
     */
    public static void deleteChannelNotificationChannel(Context context, String channelUid) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        String id = LocalStorage.getChannelNotificationChannelId(context, channelUid);
        notificationManager.deleteNotificationChannel(id);
    }

    public static void clearUids() {
        chatUserUid = null;
        channelUid = null;
        activityChannelUid = null;
    }

    /**
     * Does nothing when no notification id is stored for userUid. Otherwise it cancels that
     * notification and saves the map without the entry, so a second call does nothing.
     */
    public static void closeChatNotifications(Context context, String userUid) {
        HashMap<String, Integer> map = LocalStorage.getChatsNotificationIds(context);
        Integer id = map.get(userUid);
        if (id != null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(id);
            map.remove(userUid);
            LocalStorage.setChatsNotificationIds(context, map);
        }
    }

    /**
     * Same flow as closeChatNotifications, but it works on the id map kept for channels.
     */
    public static void closeChannelNotifications(Context context, String channelUid) {
        HashMap<String, Integer> map = LocalStorage.getChannelsNotificationIds(context);
        Integer id = map.get(channelUid);
        if (id != null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(id);
            map.remove(channelUid);
            LocalStorage.setChannelsNotificationIds(context, map);
        }
    }
}
