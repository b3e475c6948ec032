/*
 * Records that the signed-in user viewed a channel message, skipping the channel owner and
 * messages past a fixed age. The view goes under channelsMessagesViews, keyed by the message's UTC
 * date string, then channel, message and user.
 */
package lorvivik.ideappsolutions.com.firebase;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

import lorvivik.ideappsolutions.com.framework.Fecha;
import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.models.Message;

public class FbMessage {

    public static final long MAX_MESSAGE_VIEW_DAYS = 30;
    /**
     * Computed in long because MAX_MESSAGE_VIEW_DAYS is long: 30 × 24 × 60 × 60 × 1000 =
     * 2,592,000,000, which exceeds the int range.
     */
    public static final long MAX_MESSAGE_VIEW_TIME_MILLIS = MAX_MESSAGE_VIEW_DAYS * 24 * 60 * 60 * 1000;

    public static void setMessageViewed(String messageChannelOwnerUID, String channelUID, Message message) {
        // Check if user is signed-in, and message is not from same user
        FirebaseUser fbUser = FirebaseAuth.getInstance().getCurrentUser();
        if (fbUser == null) {
            return;
        }
        String userUID = fbUser.getUid();
        if (StringUtils.equals(userUID, messageChannelOwnerUID)) {
            return;
        }

        String timeComponent = Fecha.toDateISOString(message.time, "UTC");

        // Check message is not old
        String cutoffTimeComponent = Fecha.toDateISOString(Fecha.systemTimeMillis() - MAX_MESSAGE_VIEW_TIME_MILLIS, "UTC");
        // The comparison is on the formatted strings, so it holds only while they sort like the
        // times; a string equal to the cutoff counts as too old.
        if (timeComponent.compareTo(cutoffTimeComponent) <= 0) {
            // Message is too old
            return;
        }

        // Register message viewed by current user under channelsMessagesViews
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("uid", userUID);
        FirebaseDatabase.getInstance().getReference("channelsMessagesViews")
                .child(timeComponent)
                .child("channels")
                .child(channelUID)
                .child("messages")
                .child(message.uid)
                .child("users")
                .child(userUID)
                .updateChildren(map);
    }

}
