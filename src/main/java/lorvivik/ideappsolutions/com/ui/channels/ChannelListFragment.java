package lorvivik.ideappsolutions.com.ui.channels;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.firebase.FbUser;
import lorvivik.ideappsolutions.com.framework.Fecha;
import lorvivik.ideappsolutions.com.framework.Numero;
import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.models.Channel;
import lorvivik.ideappsolutions.com.ui.BaseFragment;
import lorvivik.ideappsolutions.com.ui.NoUserFragment;
import lorvivik.ideappsolutions.com.ui.channels.channel.ChannelFragment;

/**
 * Lists the channels of the signed-in user, either owned (MIS_CANALES) or subscribed
 * (SUSCRIPCIONES). It observes the user's channel index and, per channel, its usersChannels node,
 * and keeps both listener sets only between onResume and onPause.
 */
public class ChannelListFragment extends BaseFragment {

    private ProgressBar progressBar;
    private TextView noChannelsText;
    private NoUserFragment noUserFragment;
    private RecyclerView channelsRecyclerView;
    private RecyclerView.LayoutManager channelsLayoutManager;
    private ChannelsAdapter channelsAdapter;

    private DatabaseReference channelsRef;
    private ValueEventListener channelsEventListener;
    /**
     * Keyed by channel uid, and kept in step with channelEventListener: a uid present in one must
     * be present in the other so its listener can be detached.
     */
    private HashMap<String, DatabaseReference> channelRef = new HashMap<>();
    private HashMap<String, ValueEventListener> channelEventListener = new HashMap<>();

    private HashMap<String, Channel> channels = new HashMap<>();
    /**
     * The adapter holds this same list object, so it must be cleared and refilled in place and
     * never reassigned.
     */
    private ArrayList<Channel> sortedChannels = new ArrayList<>();
    /**
     * Uids whose first usersChannels snapshot (or cancellation) has not arrived yet; while it is
     * non-empty, list reloads are held back.
     */
    private ArrayList<String> pendingChannels = new ArrayList<>();

    private TipoCanal tipoCanal;
    private boolean showUnreadMessages;

    /**
     * Subclasses fix the arguments so the fragment can be recreated through their no-argument
     * constructors.
     */
    public ChannelListFragment(TipoCanal tipoCanal, boolean showUnreadMessages) {
        this.tipoCanal = tipoCanal;
        this.showUnreadMessages = showUnreadMessages;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_channel_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = view.findViewById(R.id.progress_bar);
        noChannelsText = view.findViewById(R.id.no_channels_text);
        noUserFragment = (NoUserFragment) getChildFragmentManager().findFragmentById(R.id.no_user_fragment);
        noUserFragment.setLoginButtonClickListener(() -> {
            NavController navController = Navigation.findNavController(view);
            navController.navigate(R.id.dest_login);
        });

        channelsRecyclerView = view.findViewById(R.id.channels_recycler);
        channelsRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        channelsLayoutManager = new LinearLayoutManager(getContext());
        channelsRecyclerView.setLayoutManager(channelsLayoutManager);
        channelsAdapter = new ChannelsAdapter(sortedChannels, tipoCanal, showUnreadMessages);
        channelsRecyclerView.setAdapter(channelsAdapter);

        // Shows the recycler at once; the empty or no-user state is chosen later by onResume or
        // sortAndReloadData.
        actualizarEstado(Estado.DATA);
    }

    @Override
    public void onResume() {
        super.onResume();

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            // The spinner appears only on a first load; an already filled list stays visible while
            // it refreshes.
            if (sortedChannels.size() == 0) {
                progressBar.setVisibility(View.VISIBLE);
            }
            //noinspection ConstantConditions
            if (tipoCanal == TipoCanal.MIS_CANALES) {
                channelsRef = FbUser.getUserDatabaseReference(firebaseUser.getUid()).child("tipsterData").child("channels");
            } else if (tipoCanal == TipoCanal.SUSCRIPCIONES) {
                channelsRef = FbUser.getUserDatabaseReference(firebaseUser.getUid()).child("userData").child("channels");
            }
            if (channelsRef != null) {
                channelsEventListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Rebuilt on every index change. The snapshot of the previous map lets a
                        // channel keep the details its per-channel listener already loaded, so
                        // rows do not blank out until that listener fires again.
                        HashMap<String, Channel> oldChannels = new HashMap<>(channels);
                        channels.clear();
                        pendingChannels.clear();
                        for (DataSnapshot channelSnapshot : dataSnapshot.getChildren()) {
                            final String channelUid = channelSnapshot.getKey();
                            final Channel channel = new Channel(channelSnapshot);
                            // Subscription entries without a uid are skipped; owned channels are
                            // kept regardless.
                            if (tipoCanal != TipoCanal.SUSCRIPCIONES || !StringUtils.isNullOrEmpty(channel.uid)) {
                                if (oldChannels.containsKey(channelUid)) {
                                    Channel oldChannel = oldChannels.get(channelUid);
                                    channel.name = oldChannel.name;
                                    channel.image = oldChannel.image;
                                    channel.lastMessage = oldChannel.lastMessage;
                                    channel.lastMessageDate = oldChannel.lastMessageDate;
                                    channel.totalMessages = oldChannel.totalMessages;
                                    channel.owner = oldChannel.owner;
                                    channel.isFree = oldChannel.isFree;
                                    channel.isOfficial = oldChannel.isOfficial;
                                }
                                channels.put(channelUid, channel);
                                // A listener is attached only once per uid, so repeated index
                                // updates do not stack listeners on the same node.
                                if (!channelRef.containsKey(channelUid)) {
                                    channelRef.put(
                                            channelUid,
                                            FirebaseDatabase.getInstance().getReference().child("usersChannels").child(channelUid)
                                    );
                                    // The list is only reloaded once every newly observed channel has delivered its data
                                    pendingChannels.add(channelUid);
                                    ValueEventListener valueEventListener = new ValueEventListener() {

                                        final ChannelListFragment self = ChannelListFragment.this;

                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            Channel channelActualizado = new Channel(dataSnapshot);
                                            // Looks the channel up again instead of capturing it,
                                            // because the index listener replaces the Channel
                                            // objects in the map on every update.
                                            Channel channel = channels.get(channelUid);
                                            channel.id = channelActualizado.id;
                                            channel.owner = channelActualizado.owner;
                                            // The list is re-sorted only when a displayed field
                                            // changed; id and owner are copied without triggering
                                            // a reload.
                                            if (!StringUtils.equals(channel.name, channelActualizado.name) ||
                                                !StringUtils.equals(channel.image, channelActualizado.image) ||
                                                !StringUtils.equals(channel.lastMessage, channelActualizado.lastMessage) ||
                                                channel.lastMessageDate != channelActualizado.lastMessageDate ||
                                                channel.totalMessages != channelActualizado.totalMessages ||
                                                channel.isFree != channelActualizado.isFree ||
                                                channel.isOfficial != channelActualizado.isOfficial) {
                                                channel.name = channelActualizado.name;
                                                channel.image = channelActualizado.image;
                                                channel.lastMessage = channelActualizado.lastMessage;
                                                channel.lastMessageDate = channelActualizado.lastMessageDate;
                                                channel.totalMessages = channelActualizado.totalMessages;
                                                channel.isFree = channelActualizado.isFree;
                                                channel.isOfficial = channelActualizado.isOfficial;

                                                // Holds back reloads while other channels are still
                                                // awaiting their first snapshot. Example: with three
                                                // new channels, the list redraws once, after the
                                                // third arrives.
                                                if (self.pendingChannels.size() == 0) {
                                                    sortAndReloadData();
                                                }
                                            }

                                            // On the first snapshot for this uid, it is removed
                                            // from the pending list, and the last arrival triggers
                                            // the single reload.
                                            int i = self.pendingChannels.indexOf(channelUid);
                                            if (i >= 0) {
                                                self.pendingChannels.remove(i);
                                                if (self.pendingChannels.size() == 0) {
                                                    sortAndReloadData();
                                                }
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                            // A channel that cannot be read no longer holds back
                                            // the reload of the others.
                                            if (self.pendingChannels.remove(channelUid) && self.pendingChannels.size() == 0) {
                                                sortAndReloadData();
                                            }
                                        }
                                    };
                                    channelEventListener.put(channelUid, valueEventListener);
                                    channelRef.get(channelUid).addValueEventListener(valueEventListener);
                                }
                            }
                        }

                        // Detaches listeners for channels that vanished from the index, so their
                        // updates no longer reach the map.
                        for (String oldCannelKey : oldChannels.keySet()) {
                            if (!channels.containsKey(oldCannelKey)) {
                                if (channelRef.containsKey(oldCannelKey) && channelEventListener.containsKey(oldCannelKey)) {
                                    channelRef.get(oldCannelKey).removeEventListener(channelEventListener.get(oldCannelKey));
                                    channelRef.remove(oldCannelKey);
                                    channelEventListener.remove(oldCannelKey);
                                }
                            }
                        }

                        // Covers updates that added no new channel, including an empty index,
                        // which then shows the no-data text.
                        if (pendingChannels.size() == 0) {
                            sortAndReloadData();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                };
                //noinspection ConstantConditions
                channelsRef.addValueEventListener(channelsEventListener);
                // Runs before any data arrives; the list keeps showing the recycler until
                // sortAndReloadData decides between DATA and NO_DATA.
                actualizarEstado(Estado.DATA);
            }
        } else {
            // When signed out, listeners and cached channels are dropped, so another account
            // starts from an empty list.
            removeFirebaseObservers();
            actualizarEstado(Estado.NO_USER);
            channels.clear();
            sortedChannels.clear();
        }
    }

    /**
     * Channels without an owner are left out. This is the case until their usersChannels snapshot
     * sets the owner. The rest are ordered newest last message first; for example, dates 300, 100
     * and 200 give 300, 200, 100.
     */
    private void sortAndReloadData() {
        List<Channel> channelList = channels.values().stream()
                .filter(c -> c.owner != null)
                .sorted((c1, c2) -> -Long.compare(c1.lastMessageDate, c2.lastMessageDate))
                .collect(Collectors.toList());
        sortedChannels.clear();
        sortedChannels.addAll(channelList);
        channelsAdapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
        actualizarEstado(channelList.isEmpty() ? Estado.NO_DATA : Estado.DATA);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Listeners live only while the fragment is resumed; onResume attaches them again and
        // refreshes from the database.
        removeFirebaseObservers();
    }

    private void removeFirebaseObservers() {
        if (channelsRef != null && channelsEventListener != null) {
            channelsRef.removeEventListener(channelsEventListener);
        }

        for (Map.Entry<String, DatabaseReference> entry : channelRef.entrySet()) {
            String channelUid = entry.getKey();
            DatabaseReference ref = entry.getValue();
            if (channelEventListener.containsKey(channelUid)) {
                ref.removeEventListener(channelEventListener.get(channelUid));
            }
        }
        // Clearing the maps lets the next onResume treat every channel as new and attach fresh
        // listeners.
        channelsRef = null;
        channelsEventListener = null;
        channelRef.clear();
        channelEventListener.clear();
    }

    /**
     * Exactly one of the recycler, the no-user view and the empty text is visible for each state.
     */
    private void actualizarEstado(Estado estado) {
        channelsRecyclerView.setVisibility(estado == Estado.DATA ? View.VISIBLE : View.GONE);
        noUserFragment.getView().setVisibility(estado == Estado.NO_USER ? View.VISIBLE : View.GONE);
        noChannelsText.setVisibility(estado == Estado.NO_DATA ? View.VISIBLE : View.GONE);
    }

    public enum TipoCanal {
        MIS_CANALES, SUSCRIPCIONES
    }

    private enum Estado {
        NO_USER, NO_DATA, DATA
    }

    private class ChannelsAdapter extends RecyclerView.Adapter<ChannelViewHolder> {
        private ArrayList<Channel> channels;
        private TipoCanal tipoCanal;
        private boolean showUnreadMessages;

        public ChannelsAdapter(ArrayList<Channel> channels, TipoCanal tipoCanal, boolean showUnreadMessages) {
            this.channels = channels;
            this.tipoCanal = tipoCanal;
            this.showUnreadMessages = showUnreadMessages;
        }

        @NonNull
        @Override
        public ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_channel, parent, false);
            return new ChannelViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull final ChannelViewHolder vh, int position) {
            // Guards against binding a position beyond the shared list, which can be cleared
            // before the adapter is notified.
            if (position < channels.size()) {
                final Channel channel = channels.get(position);
                Glide.with(vh.itemView)
                        .load(channel.image)
                        .circleCrop()
                        .into(vh.channelImage);
                vh.channelNameText.setText(channel.name);
                vh.lastMessageText.setText(channel.lastMessage);
                // A date of zero or less means there is no last message, so the time label is
                // blanked.
                if (channel.lastMessageDate > 0) {
                    vh.lastMessageTimeText.setText(Fecha.toSameDayDateTimeString(channel.lastMessageDate, App.getTimezoneId()));
                } else {
                    vh.lastMessageTimeText.setText(StringUtils.empty());
                }

                if (showUnreadMessages) {
                    long unreadMessages = channel.getUnreadMessages();

                    // The count text is set only when positive, and the view is shown only when
                    // the count is non-zero.
                    if (unreadMessages > 0) {
                        vh.unreadMessagesText.setText(Numero.format(unreadMessages));
                    }
                    vh.unreadMessagesText.setVisibility(unreadMessages == 0 ? View.INVISIBLE : View.VISIBLE);
                } else {
                    vh.unreadMessagesText.setVisibility(View.INVISIBLE);
                }

                // Captures this position's channel; rebinding the holder replaces the listener.
                vh.itemView.setOnClickListener(view -> onChannelSelected(vh.itemView, channel));
            }
        }

        @Override
        public int getItemCount() {
            return channels.size();
        }

        private void onChannelSelected(View view, Channel channel) {
            Bundle args = new Bundle();
            args.putInt("serviceId", channel.id);
            args.putString("channelUid", channel.uid);
            args.putString("channelName", channel.name);
            args.putString("channelImage", channel.image);
            args.putString("channelOwner", channel.owner);
            args.putBoolean("isFree", channel.isFree);
            args.putBoolean("isOfficial", channel.isOfficial);
            // The destination depends on the list type, so owned and subscribed channels open
            // different screens.
            int resId = ChannelFragment.resId(tipoCanal);
            Navigation.findNavController(view).navigate(resId, args);
        }
    }
}
