/*
 * Receives Firebase Cloud Messaging token refreshes and data messages, and turns the data messages
 * into local notifications. A new token is saved to LocalStorage and then passed to FbUser
 * together with the previous one. Incoming data is handled only while a user is signed in, and it
 * is dispatched on its "type" field. Plain notification messages with a link go through
 * createNotificationWithLink. Channel and direct messages get a stable notification id per sender
 * from LocalStorage, load the sender image with Glide, and end in createNotification, which
 * appends the new text to any notification already shown under that id.
 */
package lorvivik.ideappsolutions.com.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.graphics.drawable.IconCompat;
import androidx.navigation.NavDeepLinkBuilder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.firebase.FbUser;
import lorvivik.ideappsolutions.com.framework.Fecha;
import lorvivik.ideappsolutions.com.framework.NotificationServiceHelper;
import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.infrastructure.LocalStorage;
import lorvivik.ideappsolutions.com.infrastructure.Notifications;

/**
 * Android starts this service and calls its callbacks. Apart from constants, the only state it
 * keeps is the static token flag.
 */
public class FbMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FbMessagingService";

    /**
     * The first three values are matched against the "type" field of a data message, while
     * ACTION_LOGOUT is matched against the "action" field.
     */
    private static final String ACTION_NOTIFICATION_MESSAGE = "notificationMessage";
    private static final String ACTION_CHANNEL_MESSAGE = "channelMessage";
    private static final String ACTION_DIRECT_MESSAGE = "directMessage";
    private static final String ACTION_LOGOUT = "logout";

    /**
     * Width and height in pixels that Glide is asked for, for sender avatars, before the circular
     * crop.
     */
    private static final int ICON_SIZE = 256;

    /**
     * Set to true whenever a token arrives and set back to false only when FbUser reports that the
     * update failed. Nothing here resets it after a success. It is public and static so it can be
     * read from elsewhere.
     */
    public static boolean updatingToken = false;

    @Override
    public void onNewToken(@NonNull String token) {
        updatingToken = true;
        Context applicationContext = this.getApplicationContext();
        // The old token is read before it is overwritten so that FbUser receives both values.
        // Swapping these two calls would pass the new token twice.
        String oldToken = LocalStorage.getRegistrationToken(applicationContext);
        LocalStorage.setRegistrationToken(applicationContext, token);
        // On success the callback only logs, and on failure it clears updatingToken. Either way,
        // the new token stays saved locally.
        FbUser.updateRegistrationToken(oldToken, token, (success) -> {
            if (success) {
                Log.i(TAG, String.format("NOTIFICATION Firebase registration token has been updated: %s", token));
            } else {
                updatingToken = false;
            }
        });
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // With no signed-in user, every message is dropped without any notification.
        if (auth.getCurrentUser() != null) {
            Map<String, String> data = remoteMessage.getData();
            // Only the data payload is used, so a message with an empty data map does nothing.
            if (data.size() > 0) {
                String action = data.get("action");
                if (!StringUtils.isNullOrEmpty(action)) {
                    // A logout action ends handling with no further effect, and any other
                    // non-empty action goes on to the switch on type.
                    if (action.equals(ACTION_LOGOUT)) {
                        return;
                    }
                    String type = data.get("type");
                    switch (type) {
                        case ACTION_NOTIFICATION_MESSAGE: {
                            // The link opened by the notification is the value of the "action"
                            // field. The check above has already required that field to be
                            // non-empty, so this condition always holds here.
                            String link = data.get("action");
                            if (link != null && !link.isEmpty()) {
                                // The service-messages channel is created before posting because
                                // the builder in createNotificationWithLink targets it.
                                Notifications.createServiceNotificationsChannel(this);
                                // An image URL is passed only when it is present and non-empty.
                                // Otherwise null is passed and the notification has no picture.
                                if(data.get("image") != null && !data.get("image").isEmpty()) {
                                    createNotificationWithLink(this, NotificationServiceHelper.generateNotificationId(this), data.get("title"), data.get("body"), data.get("image"), link, null);
                                } else {
                                    createNotificationWithLink(this, NotificationServiceHelper.generateNotificationId(this), data.get("title"), data.get("body"), null, link, null);
                                }
                            }
                            break;
                        }
                        case ACTION_CHANNEL_MESSAGE: {
                            // parseInt throws NumberFormatException when channelId is missing or
                            // not a decimal integer, and that stops handling before any
                            // notification is built.
                            int channelId = Integer.parseInt(data.get("channelId"));
                            String channelUid = data.get("channelUID");
                            String channelName = data.get("channelName");
                            String channelImage = data.get("channelImage");
                            String channelOwner = data.get("channelOwner");
                            // Flags arrive as strings, and only the exact value "1" counts as
                            // true. A missing key falls back to "0", which gives false.
                            boolean channelIsFree = data.getOrDefault("channelIsFree", "0").equals("1");
                            boolean channelIsOfficial = data.getOrDefault("channelIsOfficial", "0").equals("1");
                            String textContent = data.get("body");
                            if (channelUid.equals(Notifications.channelUid)) {
                                // el mensaje no se genera porqué se está viendo el canal
                                return;
                            }
                            // One Android notification channel is created per channel UID. Its id
                            // is read back from LocalStorage by that UID when the notification is
                            // posted.
                            Notifications.createChannelNotificationChannel(this, channelUid, channelName);
                            // Reusing one notification id per channel UID lets later messages from
                            // the same channel update a single notification. For example, the
                            // first message from channel "abc" gets a fresh id such as 7 and the
                            // map is saved. The second message finds 7 in the map, and
                            // createNotification then finds active notification 7 and appends to
                            // it.
                            HashMap<String, Integer> notificationIdByChannelUid = LocalStorage.getChannelsNotificationIds(this);
                            Integer notificationId;
                            if (notificationIdByChannelUid.containsKey(channelUid)) {
                                notificationId = notificationIdByChannelUid.get(channelUid);
                            } else {
                                notificationId = LocalStorage.getNewNotificationId(this);
                                notificationIdByChannelUid.put(channelUid, notificationId);
                                LocalStorage.setChannelsNotificationIds(this, notificationIdByChannelUid);
                            }
                            // The destination opened by the deep link receives this bundle and
                            // reads it by these key names. It includes the time the message was
                            // received and its text.
                            Bundle arguments = new Bundle();
                            arguments.putLong("notificationReceivedDate", Fecha.systemTimeMillis());
                            arguments.putString("notificationTextContent", textContent);
                            arguments.putString("channelUid", channelUid);
                            arguments.putString("channelName", channelName);
                            arguments.putString("channelImage", channelImage);
                            arguments.putInt("serviceId", channelId);
                            arguments.putString("channelOwner", channelOwner);
                            arguments.putBoolean("isFree", channelIsFree);
                            arguments.putBoolean("isOfficial", channelIsOfficial);
                            // The PendingIntent is built before the image loads so that both Glide
                            // callbacks attach the same tap action.
                            PendingIntent intent = new NavDeepLinkBuilder(this)
                                    .setGraph(R.navigation.main_navigation)
                                    .setDestination(R.id.dest_suscripciones_channel)
                                    .setArguments(arguments)
                                    .createPendingIntent();
                            // Inside the anonymous target, this would refer to the CustomTarget,
                            // so the service is captured here. notificationId is copied because it
                            // is assigned in two branches and so is not effectively final for
                            // capture.
                            FbMessagingService context = this;
                            Integer finalNotificationId = notificationId;
                            // The avatar loads asynchronously. Either onResourceReady or
                            // onLoadFailed posts the notification, so a failed image still
                            // produces a notification, just without an avatar. onLoadCleared does
                            // nothing.
                            Glide.with(this)
                                    .asBitmap()
                                    .load(channelImage)
                                    .circleCrop()
                                    .into(new CustomTarget<Bitmap>(ICON_SIZE, ICON_SIZE) {
                                        @Override
                                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                            // The notification channel id is looked up by channel
                                            // UID at callback time, after the channel was created
                                            // above.
                                            String notificationChannelId = LocalStorage.getChannelNotificationChannelId(context, channelUid);
                                            createNotification(notificationChannelId, finalNotificationId, channelName, bitmap, textContent, intent);
                                        }

                                        @Override
                                        public void onLoadCleared(@Nullable Drawable placeholder) {

                                        }

                                        @Override
                                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                            // called if image failed to load
                                            String notificationChannelId = LocalStorage.getChannelNotificationChannelId(context, channelUid);
                                            createNotification(notificationChannelId, finalNotificationId, channelName, null, textContent, intent);
                                        }

                                    });
                            break;
                        }
                        case ACTION_DIRECT_MESSAGE: {
                            // As with channelId, a missing or non-numeric userId throws here
                            // before anything is posted.
                            Integer userId = Integer.parseInt(data.get("userId"));
                            String userUid = data.get("userUid");
                            String userName = data.get("userName");
                            String userImage = data.get("userImage");
                            String textContent = data.get("body");
                            if (userUid.equals(Notifications.chatUserUid)) {
                                // el mensaje no se genera porqué se está viendo el chat
                                return;
                            }
                            // All direct chats share one notification channel. Each sender UID
                            // keeps its own notification id in a separate saved map, so messages
                            // from one user stack in one notification.
                            Notifications.createChatsNotificationChannel(this);
                            HashMap<String, Integer> notificationIdByUserId = LocalStorage.getChatsNotificationIds(this);
                            Integer notificationId;
                            if (notificationIdByUserId.containsKey(userUid)) {
                                notificationId = notificationIdByUserId.get(userUid);
                            } else {
                                notificationId = LocalStorage.getNewNotificationId(this);
                                notificationIdByUserId.put(userUid, notificationId);
                                LocalStorage.setChatsNotificationIds(this, notificationIdByUserId);
                            }
                            // The chat destination receives the other user's UID plus the name and
                            // image sent with the message.
                            Bundle arguments = new Bundle();
                            arguments.putString("chatName", userName);
                            arguments.putString("chatImage", userImage);
                            arguments.putString("receiverUid", userUid);
                            PendingIntent intent = new NavDeepLinkBuilder(this)
                                    .setGraph(R.navigation.main_navigation)
                                    .setDestination(R.id.dest_chat)
                                    .setArguments(arguments)
                                    .createPendingIntent();
                            Integer finalNotificationId = notificationId;
                            // This follows the same loading pattern as channel messages, but uses
                            // the fixed chats channel id instead of a lookup per channel.
                            Glide.with(this)
                                    .asBitmap()
                                    .load(userImage)
                                    .circleCrop()
                                    .into(new CustomTarget<Bitmap>(ICON_SIZE, ICON_SIZE) {
                                        @Override
                                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                            createNotification(Notifications.NOTIFICATION_CHANNEL_ID_CHATS, finalNotificationId, userName, bitmap, textContent, intent);
                                        }

                                        @Override
                                        public void onLoadCleared(@Nullable Drawable placeholder) {

                                        }

                                        @Override
                                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                            // called if image failed to load
                                            createNotification(Notifications.NOTIFICATION_CHANNEL_ID_CHATS, finalNotificationId, userName, null, textContent, intent);
                                        }

                                    });
                            break;
                        }
                        // Any other type, including an unrecognised value, is ignored.
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds and shows a one-off notification on the service-messages channel. When link is
     * non-empty, a tap opens it with ACTION_VIEW. The intent argument is used only when link is
     * null or empty. Auto-cancel removes the notification once it is tapped.
     */
    private void createNotificationWithLink(Context context, int notificationId, String title, String text, String imageUrl, String link, PendingIntent intent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Notifications.NOTIFICATION_SERVICE_MESSAGES)
                .setSmallIcon(R.drawable.ic_status_bar)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
        if(link != null && !link.isEmpty()) {
            // Configura la intención para abrir el enlace
            builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW, Uri.parse(link)), PendingIntent.FLAG_IMMUTABLE));
        } else {
            builder.setContentIntent(intent);
        }

        if (imageUrl != null && !imageUrl.isEmpty()) {
            // The image is downloaded synchronously on the calling thread, so the notification is
            // posted only after the download finishes or fails.
            Bitmap largeIcon = getBitmapFromUrl(imageUrl);
            if (largeIcon != null) {
                // The large icon is the app launcher icon, and the downloaded bitmap appears only
                // as the expanded big picture. A failed download leaves out both.
                builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
                builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(largeIcon));

            }
        }

        // Posting with an id that is already shown replaces that notification.
        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
    }

    /**
     * Opens a connection to src and decodes the response body as a bitmap. It returns null on any
     * IOException, including a malformed URL, and decodeStream also returns null when the bytes
     * are not an image. Try-with-resources closes the stream, and the finally block disconnects
     * even when decoding fails.
     */
    private Bitmap getBitmapFromUrl(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Finds this app's currently shown notification with the given id. It matches on id only and
     * ignores tags. It returns null when none is shown, and createNotification treats that as the
     * start of a new conversation.
     */
    private Notification getActiveNotification(int id) {
        // Recuperar el servicio de notificaciones del sistema
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Obtener las notificaciones activas
        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
        // Iterar a través de las notificaciones activas para encontrar la que tiene el ID buscado
        for (StatusBarNotification notification : activeNotifications) {
            Notification activeNotification = notification.getNotification();

            if (notification.getId() == id) {
                return activeNotification;
            }
        }
        return null;
    }

    /**
     * Posts or updates a conversation-style notification under notificationId. The title becomes
     * the sender's name, and the bitmap, when present, becomes the sender's avatar. If a
     * notification with that id is still shown, its MessagingStyle is recovered and the new
     * message is appended, so the expanded notification also shows earlier messages. Otherwise a
     * new style is started with this sender as its user.
     */
    private void createNotification(String notificationChannelId, int notificationId, String title, Bitmap bitmap, String text, PendingIntent intent) {
        NotificationManagerCompat notificationManager  = NotificationManagerCompat.from(this);

        Person.Builder senderBuilder = new Person.Builder()
                .setName(title);

        if (bitmap != null) {
            senderBuilder.setIcon(IconCompat.createWithBitmap(bitmap));
        }

        Person sender = senderBuilder.build();
        // Once the user dismisses the notification, this lookup returns null and the message
        // history restarts from the current message.
        Notification activeNotification = getActiveNotification(notificationId);
        NotificationCompat.MessagingStyle messagingStyle;

        if (activeNotification == null) {
            // Crea un nuevo MessagingStyle si no hay notificación activa
            messagingStyle = new NotificationCompat.MessagingStyle(sender);
        } else {
            // Obtén el MessagingStyle de la notificación activa
            //noinspection deprecation
            messagingStyle = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(activeNotification);
        }

        // addMessage returns the same style object, so the style set here holds the earlier
        // messages plus this one, stamped with the current time.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(FbMessagingService.this, notificationChannelId)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_status_bar)
                .setStyle(messagingStyle.addMessage(text, Fecha.systemTimeMillis(), sender));

        // Both callers in this class pass a PendingIntent. A null one would leave the notification
        // with no tap action.
        if(intent != null) {
            builder.setContentIntent(intent);
        }

        // Actualiza la notificación existente (o créala si no existe)
        notificationManager.notify(notificationId, builder.build());
    }

}
