/*
 * Lists the users of one channel. onCreateView reads the uid, name and image using
 * ChannelFragment's keys, and onViewCreated connects a RecyclerView to an adapter that shares the
 * fragment's users list. While the fragment is resumed and a user is signed in, a value listener
 * on FbChannel.usersDatabaseReference rebuilds that list from every child snapshot, updates the
 * toolbar count and refreshes the adapter. onPause removes the listener.
 */
package lorvivik.ideappsolutions.com.ui.channels.channel;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.firebase.FbChannel;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.models.UserData;
import lorvivik.ideappsolutions.com.ui.BaseFragment;
import lorvivik.ideappsolutions.com.ui.MainActivity;

public class ChannelUsersFragment extends BaseFragment {

    private String channelUid;
    private String channelName;
    private String channelImage;

    private ProgressBar progressBar;
    private RecyclerView usersRecyclerView;
    private LinearLayoutManager usersLayoutManager;
    private UsersAdapter usersAdapter;
    private DatabaseReference usersRef;
    private ValueEventListener usersEventListener;
    /**
     * One list shared with UsersAdapter. It is cleared and refilled in place and never reassigned,
     * so the adapter always reads the current contents.
     */
    private ArrayList<UserData> users;

    public ChannelUsersFragment() {
        users = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        channelUid = arguments.getString(ChannelFragment.KEY_ARG_CHANNEL_UID);
        channelName = arguments.getString(ChannelFragment.KEY_ARG_CHANNEL_NAME);
        channelImage = arguments.getString(ChannelFragment.KEY_ARG_CHANNEL_IMAGE);

        return inflater.inflate(R.layout.fragment_channel_users, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = view.findViewById(R.id.progress_bar);
        usersRecyclerView = view.findViewById(R.id.users_recycler);
        usersLayoutManager = new LinearLayoutManager(getContext());
        usersRecyclerView.setLayoutManager(usersLayoutManager);
        usersAdapter = new UsersAdapter(users);
        usersRecyclerView.setAdapter(usersAdapter);
    }

    private void setupToolbar() {
        // The count is the number of users loaded so far, 0 before the first snapshot arrives. The
        // host activity must be a MainActivity.
        String subscribersText = String.format(getString(R.string.channel_users_fragment_subscribers), users.size());
        ((MainActivity) getActivity()).setupToolbarImageText(getContext(), channelImage, channelName,
                subscribersText);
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
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Without a signed-in user nothing is attached, and onPause then has nothing to detach.
        if (user != null) {
            progressBar.setVisibility(View.VISIBLE);
            usersRef = FbChannel.usersDatabaseReference(channelUid);
            usersEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // The list is rebuilt from scratch on every snapshot, so removed users
                    // disappear and no user is added twice.
                    users.clear();
                    for (DataSnapshot userSnapshot : snapshot.getChildren()) {
                        UserData userData = new UserData(userSnapshot);
                        users.add(userData);
                    }
                    setupToolbar();
                    usersAdapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    // The spinner is hidden and the database error message is shown as a toast;
                    // the list keeps whatever it held before.
                    progressBar.setVisibility(View.GONE);
                    App.showToast(ChannelUsersFragment.this, error.getMessage());
                }
            };
            usersRef.addValueEventListener(usersEventListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is null when resume found no signed-in user or after an earlier pause, so
        // nothing is removed twice.
        if (usersEventListener != null) {
            usersRef.removeEventListener(usersEventListener);
            usersEventListener = null;
        }
    }

    private class UsersAdapter extends RecyclerView.Adapter<UserChannelViewHolder> {

        private ArrayList<UserData> users;

        public UsersAdapter(ArrayList<UserData> users) {
            this.users = users;
        }

        @Override
        public UserChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.view_holder_user_channel, parent, false);
            return new UserChannelViewHolder(view);
        }

        @Override
        public void onBindViewHolder(UserChannelViewHolder holder, int position) {
            // A position past the end of the list leaves the holder unbound.
            if (position < users.size()) {
                holder.bind(users.get(position));
            }
        }

        @Override
        public int getItemCount() {
            return users.size();
        }
    }

}
