/*
 * Reads and updates channel data in Firebase Realtime Database, answering each request through a
 * callback interface. Channel nodes live under channels/<uid>, and the reference helpers build
 * paths to a channel's messages, activity, cron messages and users, and to the per-user channel
 * entries below FbUser's user data node. Notification status is stored in each user entry as a
 * mute flag, so enabled means not muted. Listing subscriptions reads the user's entries, then
 * starts one read per kept entry under usersChannels and merges the results before one sorted
 * callback.
 */
package lorvivik.ideappsolutions.com.firebase;

import android.text.TextUtils;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import lorvivik.ideappsolutions.com.api.CompletionListener;
import lorvivik.ideappsolutions.com.framework.FbDb;
import lorvivik.ideappsolutions.com.framework.ObjectUtils;
import lorvivik.ideappsolutions.com.models.Channel;
import lorvivik.ideappsolutions.com.models.ChannelSubscription;

public class FbChannel {

    public interface getChannelsListener {
        void completion(boolean success, ArrayList<Channel> channels);
    }

    /**
     * Reads the node once; a missing node and a cancelled read both answer (false, null), so
     * callers can't tell them apart.
     */
    public static void getChannel(String channelUId, getChannelListener listener) {
        FirebaseDatabase.getInstance().getReference().child("channels").child(channelUId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    // The node's value comes back as a map of its children; an absent name or
                    // image stays null, and an absent isFree or isOfficial becomes false.
                    Map<String, Object> data = (Map<String, Object>) snapshot.getValue();
                    Channel channel = new Channel();
                    channel.uid = snapshot.getKey();
                    channel.name = (String) data.getOrDefault("name", null);
                    channel.image = (String) data.getOrDefault("image", null);
                    channel.isFree = (Boolean) data.getOrDefault("isFree", false);
                    channel.isOfficial = (Boolean) data.getOrDefault("isOfficial", false);
                    listener.completion(true, channel);
                }
                else {
                    listener.completion(false, null);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                listener.completion(false, null);
            }
        });
    }

    public interface getChannelListener {
        void completion(boolean success, Channel channel);
    }

    /**
     * These helpers only build references; nothing is read or written until a caller attaches a
     * listener or writes a value.
     */
    public static DatabaseReference messagesDatabaseReference(String channelUId) {
        return FirebaseDatabase.getInstance().getReference().child("channels").child(channelUId).child("messages");
    }

    public static DatabaseReference activityDatabaseReference(String channelUId) {
        return FirebaseDatabase.getInstance().getReference().child("channels").child(channelUId).child("activity");
    }

    public static DatabaseReference cronMessagesDatabaseReference(String channelUId) {
        return FirebaseDatabase.getInstance().getReference().child("channels").child(channelUId).child("cronMessages");
    }

    public static DatabaseReference usersDatabaseReference(String channelUId) {
        return FirebaseDatabase.getInstance().getReference().child("channels").child(channelUId).child("users");
    }

    /**
     * Per-user subscription entries sit under the user's data node, keyed by channel uid; the
     * notification methods and listUserChannelSubscriptions all go through this path.
     */
    public static DatabaseReference getUserDataChannelsDatabaseReference(String userUId) {
        return FbUser.getUserDataDatabaseReference(userUId).child("channels");
    }

    public static DatabaseReference getUserDataChannelDatabaseReference(String userUId, String channelUId) {
        return getUserDataChannelsDatabaseReference(userUId).child(channelUId);
    }

    public interface GetNotificationStatusListener {
        void onComplete(boolean success, Boolean enabled);
    }

    /**
     * A null listener makes this a no-op, and a signed-out user gets (false, null) without any
     * read.
     */
    public static void getNotificationStatus(String channelUID, GetNotificationStatusListener listener) {
        if (listener == null) {
            return;
        }

        // Check if user is signed-in
        FirebaseUser fbUser = FirebaseAuth.getInstance().getCurrentUser();
        if (fbUser == null) {
            listener.onComplete(false, null);
            return;
        }

        DatabaseReference ref = getUserDataChannelDatabaseReference(fbUser.getUid(), channelUID);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // onDataChange always reports success; with the false default, an entry lacking
                // mute yields enabled = true.
                boolean mute = FbDb.getChildValueOrDefaultBoolean(snapshot, "mute", false);
                listener.onComplete(true, !mute);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                listener.onComplete(false, null);
            }
        });
    }

    /**
     * Both public wrappers pass a fixed flag to the private worker, which stores mute as its
     * negation: enable writes mute = false, disable writes mute = true.
     */
    public static void enableNotifications(String channelUID, CompletionListener listener) {
        enableNotifications(channelUID, true, listener);
    }

    public static void disableNotifications(String channelUID, CompletionListener listener) {
        enableNotifications(channelUID, false, listener);
    }

    /**
     * Only an existing entry is updated; the method never creates one, so a call for a channel
     * with no user entry reports failure.
     */
    private static void enableNotifications(String channelUID, boolean enable, CompletionListener listener) {
        if (listener == null) {
            return;
        }

        // Check if user is signed-in
        FirebaseUser fbUser = FirebaseAuth.getInstance().getCurrentUser();
        if (fbUser == null) {
            listener.onComplete(false, null);
            return;
        }

        // Check if record exists and if so update enable/disable value
        DatabaseReference ref = getUserDataChannelDatabaseReference(fbUser.getUid(), channelUID);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("mute", !enable);
                    // updateChildren changes only mute and leaves the entry's other children, such
                    // as uid, name and image, in place.
                    ref.updateChildren(map)
                       .addOnSuccessListener(t -> {
                            listener.onComplete(true, null);
                       })
                       .addOnFailureListener(e -> {
                            listener.onComplete(false, null);
                       });
                }
                else {
                    listener.onComplete(false, null);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                listener.onComplete(false, null);
            }
        });
    }

    public interface ListListener {
        void onComplete(boolean success, ArrayList<ChannelSubscription> subscriptions);
    }

    /**
     * Completes once: at once with an empty list when no entry qualifies, otherwise after every
     * channel read returns, or with failure on the first cancelled read.
     */
    public static void listUserChannelSubscriptions(String userUID, ListListener listener) {
        if (listener == null) {
            return;
        }

        // Holds the uids of channel reads still outstanding; duplicates are kept, so two entries
        // with the same uid need two callbacks before completion.
        ArrayList<String> processing = new ArrayList<>();

        getUserDataChannelsDatabaseReference(userUID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                ArrayList<ChannelSubscription> subscriptions = new ArrayList<>();

                for (DataSnapshot dsSubscription : snapshot.getChildren()) {
                    ChannelSubscription subscription = new ChannelSubscription();
                    subscription.uid = FbDb.getChildValueOrDefaultString(dsSubscription, "uid", null);
                    subscription.name = FbDb.getChildValueOrDefaultString(dsSubscription, "name", null);
                    subscription.image = FbDb.getChildValueOrDefaultString(dsSubscription, "image", null);
                    // An entry without mute is read as unmuted, so its notifications count as
                    // enabled.
                    subscription.notificationsEnabled = !FbDb.getChildValueOrDefaultBoolean(dsSubscription, "mute", false);

                    // Entries without a uid or name are dropped before any channel read, so they
                    // never enter processing or the result.
                    if (TextUtils.isEmpty(subscription.uid) || TextUtils.isEmpty(subscription.name)) {
                        continue;
                    }

                    subscriptions.add(subscription);

                    processing.add(subscription.uid);

                    // Each kept subscription adds its uid to processing before this read starts;
                    // the listener fires once processing empties, or with failure on the first
                    // cancelled read, which empties it so that no later read reports.
                    FirebaseDatabase.getInstance().getReference().child("usersChannels").child(subscription.uid).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            Channel channel = new Channel(snapshot);
                            // A missing channel or name keeps the name from the user's entry.
                            subscription.name = ObjectUtils.getValueOrDefault(channel.name, subscription.name);
                            // The loaded channel's image and official flag replace the entry's
                            // values outright, even when the channel supplies none.
                            subscription.image = channel.image;
                            subscription.isOfficial = channel.isOfficial;

                            // Remove from processing list and check completion
                            int index = processing.indexOf(subscription.uid);
                            // index is -1 once a cancellation has cleared the list, so later
                            // successful reads are ignored instead of completing a second time.
                            if (index >= 0) {
                                processing.remove(index);
                                if (processing.size() == 0) {
                                    // Sort subscriptions by channel name and invoke listener
                                    subscriptions.sort(new Comparator<ChannelSubscription>() {
                                        @Override
                                        public int compare(ChannelSubscription s1, ChannelSubscription s2) {
                                            // String.compareTo orders by character code, so
                                            // uppercase names sort before lowercase ones: "Zeta"
                                            // comes before "alpha".
                                            return s1.name.compareTo(s2.name);
                                        }
                                    });
                                    listener.onComplete(true, subscriptions);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {
                            if (!processing.isEmpty()) {
                                processing.clear();
                                listener.onComplete(false, null);
                            }
                        }
                    });
                }

                // No valid subscriptions: nothing pending, complete right away
                if (subscriptions.isEmpty()) {
                    // With at least one kept entry, completion is left to the channel-read
                    // callbacks.
                    listener.onComplete(true, subscriptions);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A failed read of the user's entries reports failure with no list, unlike the
                // empty-list success above.
                listener.onComplete(false, null);
            }
        });
    }

}
