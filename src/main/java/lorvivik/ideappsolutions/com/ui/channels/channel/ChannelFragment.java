/*
 * Builds the message screen of one channel. onCreateView reads the channel details from the
 * arguments, decides whether view counts are shown, and then lets MessagesFragment build the list.
 * While the fragment is resumed, two things run: a value listener on the channel's totalUsers
 * node, and a one-second main-thread task that marks visible messages as viewed and refreshes pick
 * countdowns. onPause detaches both. The toolbar is redrawn from the same fields on attach, on
 * resume and on every count change. Subclasses choose the messages reference, and images and audio
 * go to storage paths keyed by the signed-in user and the channel.
 */
package lorvivik.ideappsolutions.com.ui.channels.channel;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.NotificationEventsApi;
import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.ui.MainActivity;
import lorvivik.ideappsolutions.com.ui.channels.ChannelListFragment;
import lorvivik.ideappsolutions.com.ui.messages.MessagesFragment;

public abstract class ChannelFragment extends MessagesFragment {

    /**
     * Bundle keys read in onCreateView; ChannelUsersFragment reads the uid, name and image with
     * these same keys.
     */
    public static final String KEY_ARG_CHANNEL_UID = "channelUid";
    public static final String KEY_ARG_CHANNEL_SERVICE_ID = "serviceId";
    public static final String KEY_ARG_CHANNEL_NAME = "channelName";
    public static final String KEY_ARG_CHANNEL_IMAGE = "channelImage";
    public static final String KEY_ARG_CHANNEL_OWNER = "channelOwner";
    public static final String KEY_ARG_CHANNEL_IS_FREE = "isFree";
    public static final String KEY_ARG_CHANNEL_IS_OFFICIAL = "isOfficial";
    public static final String KEY_ARG_NOTIFICATION_RECEIVED_DATE = "notificationReceivedDate";
    public static final String KEY_ARG_NOTIFICATION_TEXT_CONTENT = "notificationTextContent";

    protected int channelServiceId;
    protected String channelName;
    protected String channelImage;
    protected String channelOwner;
    protected boolean channelIsOfficial;
    /**
     * Latest value of the totalUsers node. It is 0 until the first callback and whenever the node
     * does not exist, and it is shown in the toolbar subtitle.
     */
    private long totalUsersCount;
    /**
     * Bound to the main looper in the constructor, so updatePicksTask runs on the UI thread, where
     * it reads the RecyclerView and its holders.
     */
    private Handler handler;
    private DatabaseReference totalUsersCountRef;
    private ValueEventListener totalUsersCountEventListener;

    public ChannelFragment() {
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * MIS_CANALES maps to the own-channels destination; every other value, null included, maps to
     * the subscriptions destination.
     */
    public static int resId(ChannelListFragment.TipoCanal tipoCanal) {
        if (tipoCanal == ChannelListFragment.TipoCanal.MIS_CANALES) {
            return R.id.dest_mis_canales_channel;
        } else {
            return R.id.dest_suscripciones_channel;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle arguments = getArguments();
        channelUid = arguments.getString(KEY_ARG_CHANNEL_UID);
        // 0 is the default when the key is absent, which means the screen was not opened from a
        // notification, so no click event is stored.
        long notificationReceivedDate = arguments.getLong(KEY_ARG_NOTIFICATION_RECEIVED_DATE, 0);
        if (notificationReceivedDate > 0) {
            String notificationContent = arguments.getString(KEY_ARG_NOTIFICATION_TEXT_CONTENT);
            NotificationEventsApi.storeNotificationClickedEvent(channelUid, notificationContent,
                    notificationReceivedDate, null);
        }

        channelServiceId = arguments.getInt(KEY_ARG_CHANNEL_SERVICE_ID);
        channelName = arguments.getString(KEY_ARG_CHANNEL_NAME);
        channelImage = arguments.getString(KEY_ARG_CHANNEL_IMAGE);
        channelOwner = arguments.getString(KEY_ARG_CHANNEL_OWNER);
        channelIsFree = arguments.getBoolean(KEY_ARG_CHANNEL_IS_FREE);
        channelIsOfficial = arguments.getBoolean(KEY_ARG_CHANNEL_IS_OFFICIAL);
        // El numero de vistas solo se muestra en canales gratuitos no oficiales y en canales propios
        showTotalViews = (!channelIsOfficial && channelIsFree) || isUserChannelOwner();

        // The arguments are read into fields before delegating, so they are already set when the
        // parent builds its view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Returns false when nobody is signed in; otherwise it compares the signed-in uid with the
     * owner argument through StringUtils.equals.
     */
    private boolean isUserChannelOwner() {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser != null) {
            return StringUtils.equals(currentUser.getUid(), channelOwner);
        } else {
            return false;
        }
    }

    private void setupToolbar() {
        // Does nothing unless the lifecycle is at least CREATED. The count appears only for free
        // channels or for the owner; a paid channel seen by a non-owner gets an empty subtitle.
        // The host activity must be a MainActivity.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            String subscribersText;
            if (channelIsFree || isUserChannelOwner()) {
                subscribersText = String.format(getString(R.string.channel_fragment_subscribers), totalUsersCount);
            } else {
                subscribersText = StringUtils.empty();
            }
            ((MainActivity) getActivity()).setupToolbarImageText(getContext(), channelImage, channelName,
                    subscribersText);
        }
    }

    @Override
    protected String imagesStoragePath() {
        // Gives users/<signed-in uid>/services/<channelUid>/images/. getCurrentUser() is
        // dereferenced directly, so a user must be signed in.
        return String.format("users/%s/services/%s/images/", FirebaseAuth.getInstance().getCurrentUser().getUid(),
                channelUid);
    }


    /**
     * Points at usersChannels/<channelUid>/totalUsers, the node watched while the fragment is
     * resumed.
     */
    private DatabaseReference firebaseTotalUsersCountReference() {
        return FirebaseDatabase.getInstance().getReference().child("usersChannels").child(channelUid)
                .child("totalUsers");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        setupToolbar();
    }

    @Override
    public void onResume() {
        super.onResume();
        setupToolbar();

        // The reference and the listener are created on every resume and removed in onPause, so at
        // most one count listener is attached at a time.
        totalUsersCountRef = firebaseTotalUsersCountReference();

        totalUsersCountEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // The value is cast straight to long, and a missing node counts as 0. Each
                    // change then redraws the toolbar with the new count.
                    totalUsersCount = (long) dataSnapshot.getValue();
                } else {
                    totalUsersCount = 0;

                }
                setupToolbar();
            }

            // A cancelled listen leaves the last count in place.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        totalUsersCountRef.addValueEventListener(totalUsersCountEventListener);
        // The first run comes one second after resume; after that the task posts itself again.
        handler.postDelayed(updatePicksTask, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the attach in onResume. Removing the callback stops the self-reposting loop
        // while the fragment is paused.
        totalUsersCountRef.removeEventListener(totalUsersCountEventListener);
        totalUsersCountEventListener = null;
        handler.removeCallbacks(updatePicksTask);
    }

    /**
     * Runs every 1000 ms while resumed. Only when the list is idle, each holder between the first
     * and last visible adapter positions that is a MessageViewHolder is marked viewed for this
     * owner and channel, and pick holders also refresh their remaining event time. If the recycler
     * is null or the state is below CREATED, the task does not post itself again.
     */
    private Runnable updatePicksTask = new Runnable() {
        @Override
        public void run() {
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                if (messagesRecyclerView != null) {
                    if (messagesRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                        LinearLayoutManager layoutManager = (LinearLayoutManager) messagesRecyclerView.getLayoutManager();
                        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                        // With an empty list both positions are RecyclerView.NO_POSITION (-1). The
                        // loop then runs once for -1, finds no holder, and changes nothing.
                        for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
                            final RecyclerView.ViewHolder holder = messagesRecyclerView.findViewHolderForAdapterPosition(i);
                            if (holder instanceof MessageViewHolder) {
                                ((MessageViewHolder) holder).setMessageViewed(channelOwner, channelUid);
                                if (holder instanceof MessagePickViewHolder) {
                                    ((MessagePickViewHolder) holder).actualizarTiempoRestanteEvento();
                                }
                            }
                        }
                    }

                    // Posted again even while the list is scrolling, so the marking picks up once
                    // scrolling stops.
                    handler.postDelayed(this, 1000);
                }
            }
        }
    };

    @Override
    protected String audiosStoragePath() {
        // Gives users/<signed-in uid>/services/<channelUid>/audios/, with the same signed-in
        // requirement as imagesStoragePath.
        return String.format("users/%s/services/%s/audios/", FirebaseAuth.getInstance().getCurrentUser().getUid(),
                channelUid);
    }
}
