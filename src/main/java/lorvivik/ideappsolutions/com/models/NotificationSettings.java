/*
 * Holds a notification tone and vibration choice, provides a localized label for each vibration
 * option, and builds the device-default settings.
 */
package lorvivik.ideappsolutions.com.models;

import android.content.Context;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import lorvivik.ideappsolutions.com.R;

public class NotificationSettings {

    public Uri toneUri;
    public String toneTitle;
    /**
     * Predeterminada is what Notifications.createNotificationChannel sends to its default
     * vibration branch.
     */
    public VibrationOptions vibration = VibrationOptions.Predeterminada;

    public enum VibrationOptions { // order matches vibrationOptionsDescriptions
        Desactivada,
        Predeterminada,
        Corta,
        Larga
    }

    /**
     * Index i describes VibrationOptions.values()[i], so reordering either the enum or this array
     * breaks the pairing.
     */
    public static String[] vibrationOptionsDescriptions(Resources res) {
        String[] arr = new String[4];
        arr[0] = res.getString(R.string.notification_settings_vibration_options_disabled);
        arr[1] = res.getString(R.string.notification_settings_vibration_options_default);
        arr[2] = res.getString(R.string.notification_settings_vibration_options_short);
        arr[3] = res.getString(R.string.notification_settings_vibration_options_long);
        return  arr;
    }

    public static NotificationSettings getDefault(Context context) {
        NotificationSettings settings = new NotificationSettings();
        settings.toneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // If no Ringtone resolves for the default URI, toneTitle stays null while toneUri is still
        // set.
        Ringtone r = RingtoneManager.getRingtone(context, settings.toneUri);
        if (r != null)
            settings.toneTitle = r.getTitle(context);
        settings.vibration = VibrationOptions.Predeterminada;
        return settings;
    }

}
