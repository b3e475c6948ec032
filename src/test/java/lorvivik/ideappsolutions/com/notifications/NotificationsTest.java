/*
 * Feeds data messages straight into FbMessagingService and reads the posted notifications from
 * Robolectric's NotificationManager shadow. Tapping a notification relaunches MainActivity from
 * the notification's saved content intent, replacing the test's activity, so later checks see the
 * screen it opens. Tests cover what is posted or suppressed, where a tap leads, and how
 * per-channel tone, vibration and mute settings change both the database and the Android
 * notification channels. Posted notifications persist for the whole test, so each count includes
 * everything pushed before it.
 */
package lorvivik.ideappsolutions.com.notifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.firebase.FbUser;
import lorvivik.ideappsolutions.com.myaccount.AccountScreensTest;
import lorvivik.ideappsolutions.com.services.FbMessagingService;
import lorvivik.ideappsolutions.com.ui.MainActivity;
import lorvivik.ideappsolutions.com.ui.channels.channel.SuscripcionesChannelFragment;
import lorvivik.ideappsolutions.com.ui.messages.ChatFragment;
import lorvivik.ideappsolutions.com.ui.notifications.NotificationSettingsFragment;
import standin.FirebaseStandIn;

/** I1-I4: push messages received by FbMessagingService, per-channel settings, permission, clearing. */
public class NotificationsTest extends AccountScreensTest {

    private static final String LINK = "http://app-site.example:18080/blog/novedades";

    private static NotificationManager manager() {
        return context().getSystemService(NotificationManager.class);
    }

    private static List<Notification> posted() {
        return shadowOf(manager()).getAllNotifications();
    }

    /** Delivers a data message as FCM does: to the service declared in the manifest. */
    private static void push(String... keyValues) {
        // Arguments are taken as key-value pairs, so an odd count would read past the end of the
        // array.
        Bundle data = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) data.putString(keyValues[i], keyValues[i + 1]);
        // setupService builds and creates the service before the message is delivered, the same
        // path a real delivery takes.
        Robolectric.setupService(FbMessagingService.class).onMessageReceived(new RemoteMessage(data));
        idle();
    }

    private static void pushChannelMessage(String body) {
        // The notification channel id is built from the channel uid plus a numeric suffix, for
        // example ch_ana_vip_0. The suffix moves on when that channel's sound or vibration
        // settings change.
        push("action", "open", "type", "channelMessage", "channelId", "3", "channelUID", "ch_ana_vip", "channelName", "Ana VIP",
                "channelImage", "http://app-site.example:18080/images/default-channel.png", "channelOwner", "u_ana",
                "channelIsFree", "0", "channelIsOfficial", "0", "body", body);
    }

    private static void pushDirectMessage(String body) {
        push("action", "open", "type", "directMessage", "userId", "1", "userUid", "u_ana", "userName", "Ana Ruiz",
                "userImage", "http://app-site.example:18080/images/avatar.png", "body", body);
    }

    private static void pushLink() {
        push("action", LINK, "type", "notificationMessage", "title", "Novedades", "body", "Nuevo artículo");
    }

    private static void signIn(String email) {
        // A one-element array lets the lambda set a flag. Only completion is awaited, and the
        // success value is ignored.
        boolean[] done = new boolean[1];
        FbUser.login(context(), email, PASSWORD, (success, error, disabled) -> done[0] = true);
        waitUntil(() -> done[0]);
    }

    /** A tap on the notification: the app starts from its content intent. */
    private void tap(Notification n) {
        // Replaces the inherited controller and activity, so later helpers such as current() act
        // on the app started by the tap. The static flag on MainActivity marks when it is ready.
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
        activity = controller.get();
        waitUntil(() -> getStatic(MainActivity.class, "drawActivityEnabled"));
    }

    @Test
    public void ignoredSignedOutOrOnLogout() {
        // Pushed before any sign-in, so nothing should be shown. The logout-action message after
        // sign-in must also post nothing, leaving the count at 0.
        pushLink();
        signIn("luis@example.com");
        push("action", "logout", "type", "notificationMessage", "title", "Sesión", "body", "Cerrada");
        assertEquals(0, posted().size());
    }

    @Test
    public void notificationMessageOpensItsLink() {
        signIn("luis@example.com");
        pushLink();
        Notification n = posted().get(0);
        assertEquals("NOTIFICATION_SERVICE_MESSAGES", n.getChannelId());
        assertEquals("Novedades", n.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(LINK, open.getDataString());
    }

    @Test
    public void channelMessageOpensTheChannelUnlessOnScreen() {
        signIn("luis@example.com");
        pushChannelMessage("Pick nuevo");
        waitUntil(() -> posted().size() == 1);
        pushChannelMessage("Otro pick");
        // The second message is added to the same notification's messaging style instead of
        // posting a new one, so get(0) now carries two messages.
        waitUntil(() -> NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(posted().get(0)).getMessages().size() == 2);
        Notification n = posted().get(0);
        assertEquals("ch_ana_vip_0", n.getChannelId());
        // This is the vibration pattern the channel gets before any setting is changed.
        assertArrayEquals(new long[]{100, 1000, 500, 1000}, manager().getNotificationChannel("ch_ana_vip_0").getVibrationPattern());
        tap(n);
        waitUntil(() -> current() instanceof SuscripcionesChannelFragment);
        // The arguments carry the latest message's text, not the first one's.
        assertEquals("Otro pick", current().getArguments().getString("notificationTextContent"));
        assertEquals("ch_ana_vip", current().getArguments().getString("channelUid"));
        // Opening the channel clears its notification; while it is on screen nothing is posted.
        assertEquals(0, posted().size());
        // With the channel on screen, a new message posts nothing.
        pushChannelMessage("Tercer pick");
        assertEquals(0, posted().size());
    }

    @Test
    public void directMessageOpensTheChatUnlessOpen() {
        signIn("luis@example.com");
        pushDirectMessage("¿Qué tal?");
        waitUntil(() -> posted().size() == 1);
        assertEquals("NOTIFICATION_CHANNEL_ID_CHATS", posted().get(0).getChannelId());
        tap(posted().get(0));
        waitUntil(() -> current() instanceof ChatFragment);
        assertEquals("u_ana", current().getArguments().getString("receiverUid"));
        assertEquals(0, posted().size());
        pushDirectMessage("¿Sigues ahí?");
        assertEquals(0, posted().size());
    }

    @Test
    public void notificationSettingsMuteToneAndVibration() {
        launchAs("luis@example.com");
        openMyAccountItem(R.id.dest_notification_settings);
        // Three channel rows are expected for Luis once the list has loaded.
        waitUntil(() -> current() instanceof NotificationSettingsFragment && ((RecyclerView) view(R.id.notification_settings_recycler_view)).getChildCount() == 3);
        int list = R.id.notification_settings_recycler_view;
        // Official channels can't be muted.
        assertFalse(row(list, "Canal oficial").findViewById(R.id.enabled_switch).isShown());
        row(list, "Ana · Picks gratis").findViewById(R.id.enabled_switch).performClick();
        waitUntil(() -> Boolean.TRUE.equals(FirebaseStandIn.read("users/u_luis/userData/channels/ch_ana_free/mute")));
        // Ana VIP: silent tone (the picker answers with no tone) and short vibration.
        tapRow(list, "Ana VIP");
        Dialog settings = childDialog();
        settings.findViewById(R.id.tone_layout).performClick();
        idle();
        // An empty result intent carries no tone, which the row then shows as "Ninguno".
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        settings.findViewById(R.id.vibration_layout).performClick();
        idle();
        ((ListView) dialog().findViewById(R.id.select_dialog_listview)).setItemChecked(2, true);
        confirm();
        settings.findViewById(android.R.id.button1).performClick();
        idle();
        assertTrue(texts(row(list, "Ana VIP")).containsAll(Arrays.asList("Ninguno", "Corta")));
        // Android does not let an app change a channel's sound or vibration after creating it. So
        // the _0 channel is deleted and _1 is created with the new pattern and no sound.
        assertNull(manager().getNotificationChannel("ch_ana_vip_0"));
        assertArrayEquals(new long[]{100, 500, 200, 500}, manager().getNotificationChannel("ch_ana_vip_1").getVibrationPattern());
        assertNull(manager().getNotificationChannel("ch_ana_vip_1").getSound());
        // The channel's next message uses the new settings.
        pushChannelMessage("Pick");
        waitUntil(() -> posted().size() == 1);
        assertEquals("ch_ana_vip_1", posted().get(0).getChannelId());
    }

    /** Back on the screen from another one, each channel is listed once. */
    @Test
    public void notificationSettingsListedOnceOnReturn() {
        launchAs("luis@example.com");
        openMyAccountItem(R.id.dest_notification_settings);
        int list = R.id.notification_settings_recycler_view;
        waitUntil(() -> current() instanceof NotificationSettingsFragment && ((RecyclerView) view(list)).getChildCount() == 3);
        // Leaves for the FAQ and comes back. The wait ends only once the progress bar is hidden,
        // so the reload has finished before the count is checked.
        activity.getNavController().navigate(R.id.dest_faq);
        idle();
        activity.getNavController().popBackStack();
        waitUntil(() -> current() instanceof NotificationSettingsFragment && !shown(R.id.progress_bar));
        // A count above 3 would mean the reload appended to the old rows instead of replacing
        // them.
        assertEquals(3, ((RecyclerView) view(list)).getAdapter().getItemCount());
    }

    /** A mute answered after the user closed the app. */
    @Test
    public void muteAnsweredAfterLeavingIsDropped() {
        launchAs("luis@example.com");
        openMyAccountItem(R.id.dest_notification_settings);
        int list = R.id.notification_settings_recycler_view;
        waitUntil(() -> current() instanceof NotificationSettingsFragment && ((RecyclerView) view(list)).getChildCount() == 3);
        row(list, "Ana · Picks gratis").findViewById(R.id.enabled_switch).performClick();
        // The activity is destroyed right after the click, before the mute's answer arrives. The
        // mute must still reach the database even though the screen that asked for it is gone.
        controller.pause().stop().destroy();
        settle();
        assertEquals(Boolean.TRUE, FirebaseStandIn.read("users/u_luis/userData/channels/ch_ana_free/mute"));
    }

    @Test
    public void notificationSettingsListAChannelWithoutName() {
        // Removing the channel's name node still leaves a row labelled "Ana VIP", so the label
        // does not depend on that node alone.
        FirebaseStandIn.write("usersChannels/ch_ana_vip/name", null);
        launchAs("luis@example.com");
        openMyAccountItem(R.id.dest_notification_settings);
        waitUntil(() -> current() instanceof NotificationSettingsFragment && ((RecyclerView) view(R.id.notification_settings_recycler_view)).getChildCount() == 3);
        assertNotNull(row(R.id.notification_settings_recycler_view, "Ana VIP"));
    }

    @Test
    public void asksNotificationPermissionAtStart() {
        // No user is signed in. The notification permission must be among the permissions
        // requested at start.
        launch();
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.POST_NOTIFICATIONS));
    }

    @Test
    public void signOutClearsAllNotifications() {
        launchAs("luis@example.com");
        pushLink();
        pushDirectMessage("Hola");
        // Both a link notification and a chat notification must be showing. Signing out must then
        // remove all of them.
        waitUntil(() -> posted().size() == 2);
        openMyAccountItem(R.id.dest_logout);
        waitUntil(() -> posted().isEmpty());
    }
}
