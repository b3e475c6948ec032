/*
 * Lists the signed-in user's chats. While resumed it listens to the chats node under the user's
 * data. On each change it rebuilds the list, switches between the list and an empty view, sorts
 * newest first and refreshes the adapter. onPause removes the listener. Rows with no name are
 * looked up by user id, and the result is kept in chatsById across updates. Tapping a row opens
 * ChatFragment for that user.
 */
package lorvivik.ideappsolutions.com.ui.messages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.lifecycle.Lifecycle;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.firebase.FbUser;
import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.models.Chat;
import lorvivik.ideappsolutions.com.models.UserData;
import lorvivik.ideappsolutions.com.ui.BaseFragment;

public class ChatsFragment extends BaseFragment {

    /**
     * Exactly one of the recycler and the empty layout is visible for each state.
     */
    private enum Estado {NoData, Data}

    private RelativeLayout noDataLayout;
    private ProgressBar progressBar;
    private RecyclerView chatsRecyclerView;
    private RecyclerView.LayoutManager chatsLayoutManager;
    private ChatsAdapter chatsAdapter;
    /**
     * Entries are only added or replaced, never cleared. Names and images fetched earlier
     * therefore survive later snapshots and pauses.
     */
    private HashMap<String, Chat> chatsById = new HashMap<>();
    /**
     * The adapter holds this same list instance, given at construction. It is cleared and refilled
     * in place and must not be reassigned.
     */
    private ArrayList<Chat> chats = new ArrayList<>();
    private DatabaseReference chatsRef;
    private ValueEventListener chatsValueEventListener;

    public ChatsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chats, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        chatsRecyclerView = view.findViewById(R.id.chats_recycler);
        chatsRecyclerView.addItemDecoration(new DividerItemDecoration(chatsRecyclerView.getContext(), DividerItemDecoration.VERTICAL));
        chatsLayoutManager = new LinearLayoutManager(getContext());
        chatsRecyclerView.setLayoutManager(chatsLayoutManager);
        chatsAdapter = new ChatsAdapter(chats);
        chatsRecyclerView.setAdapter(chatsAdapter);

        noDataLayout = view.findViewById(R.id.no_data_layout);
        progressBar = view.findViewById(R.id.progress_bar);
    }

    @Override
    public void onResume() {
        super.onResume();

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        if (firebaseUser != null) {
            // The spinner shows only while the list is empty. On a return with data, the old rows
            // stay until the snapshot arrives.
            if (chats.size() == 0) {
                progressBar.setVisibility(View.VISIBLE);
            }

            // A new listener is attached on each resume. onPause removes it, so only one is active
            // at a time.
            chatsRef = FbUser.getUserDataDatabaseReference(firebaseUser.getUid()).child("chats");
            chatsValueEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    ChatsFragment self = ChatsFragment.this;

                    // Each snapshot rebuilds the whole list from scratch.
                    self.chats.clear();
                    for (DataSnapshot chatSnapshot : dataSnapshot.getChildren()) {
                        Chat chat = chatSnapshot.getValue(Chat.class);
                        // Entries without a userId are skipped, because a chat needs a receiver
                        // uid to open.
                        if (StringUtils.isNullOrEmpty(chat.userId)) {
                            continue;
                        }

                        chat.uid = chatSnapshot.getKey();

                        // Name and image are copied from the earlier object with the same key.
                        // These may be values the adapter fetched (649-650), and they replace
                        // whatever the snapshot held, so updates do not trigger new lookups.
                        Chat auxiliarChat = self.chatsById.get(chat.uid);
                        if (auxiliarChat != null) {
                            chat.name = auxiliarChat.name;
                            chat.image = auxiliarChat.image;
                        }

                        self.chats.add(chat);
                        // The list and the map hold the same Chat object, so a later lookup that
                        // fills chat.name also updates the map.
                        self.chatsById.put(chat.uid, chat);
                    }

                    if (self.chats.size() == 0) {
                        self.actualizarEstado(Estado.NoData);
                    } else {
                        self.actualizarEstado(Estado.Data);
                    }
                    self.sortAndReloadData();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            chatsRef.addValueEventListener(chatsValueEventListener);
        }
    }

    private void sortAndReloadData() {
        // Negating compareTo sorts by date, newest first. Dates 100 and 200 put 200 first, and
        // chats with date 0 go last.
        chats.sort((left, right) -> -Long.valueOf(left.lastMessageDate).compareTo(Long.valueOf(right.lastMessageDate)));
        chatsAdapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Listening stops while the screen is not in front. onResume attaches a fresh listener.
        removeFirebaseObservers();
    }

    private void removeFirebaseObservers() {
        if (chatsRef != null && chatsValueEventListener != null) {
            chatsRef.removeEventListener(chatsValueEventListener);
        }
        // Nulling both fields makes a second removal a no-op.
        chatsRef = null;
        chatsValueEventListener = null;
    }

    //region Contruir vistas

    private void actualizarEstado(Estado estado) {
        int status = estado == Estado.Data ? View.VISIBLE : View.GONE;
        chatsRecyclerView.setVisibility(status);
        status = estado == Estado.NoData ? View.VISIBLE : View.GONE;
        noDataLayout.setVisibility(status);
    }

    //endregion

    private interface OnChatSelectedListener {
        void onChatSelected(View view, Chat chat);
    }

    private class ChatsAdapter extends RecyclerView.Adapter<ChatViewHolder> {

        private ArrayList<Chat> chats;

        public ChatsAdapter(ArrayList<Chat> chats) {
            this.chats = chats;
        }

        /**
         * chat.userId becomes the receiver uid. Name and image may still be null if their lookup
         * has not answered.
         */
        private OnChatSelectedListener onChatSelectedListener = (view, chat) -> {
            Bundle args = new Bundle();
            args.putString(ChatFragment.KEY_ARG_CHAT_NAME, chat.name);
            args.putString(ChatFragment.KEY_ARG_CHAT_IMAGE, chat.image);
            args.putString(ChatFragment.KEY_ARG_RECEIVER_UID, chat.userId);
            Navigation.findNavController(view).navigate(R.id.dest_chat, args);
        };

        @Override
        public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_holder_chat,
                            parent, false);
            return new ChatViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ChatViewHolder holder, int position) {
            // Guards against a position past the end of the list.
            if (position < chats.size()) {
                Chat chat = chats.get(position);

                // onDataChange already dropped entries without a userId, so a chat with no name
                // always goes to the lookup.
                if (!StringUtils.isNullOrEmpty(chat.name)) {
                    holder.bind(chat);
                } else if (!StringUtils.isNullOrEmpty(chat.userId)) {
                    // Not recyclable until the lookup answers, so the async result cannot land on
                    // a view reused for another chat. Every answer makes it recyclable again.
                    holder.setIsRecyclable(false);
                    FbUser.getUserData(chat.userId, new FbUser.GetUserDataListener() {
                        @Override
                        public void completion(boolean success, UserData userData) {
                            // The result is used only while the fragment is at least CREATED.
                            // Writing into chat keeps the name for later binds and, through
                            // chatsById, for later snapshots.
                            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED) && success && userData != null) {
                                chat.name = userData.name;
                                chat.image = userData.image;
                                holder.bind(chat);
                            }
                            holder.setIsRecyclable(true);
                        }
                    });
                }

                // The click handler is set on each bind, so it always holds the chat now shown in
                // this row.
                holder.itemView.setOnClickListener(view -> onChatSelectedListener.onChatSelected(holder.itemView, chat));
            }
        }

        @Override
        public int getItemCount() {
            return chats.size();
        }
    }
}
