/*
 * Lists the user's channels and routes to the single-channel screen. onViewCreated shows the
 * progress bar and requests the list from ChannelApi.index. On success it attaches a
 * ChannelsAdapter over the returned list; on failure a message leads back up. Tapping a row
 * navigates with the channel's id, name and image under ChannelFragment's argument keys. The
 * new-channel button navigates with an empty bundle, which ChannelFragment reads as id 0 and
 * treats as a new channel.
 */
package lorvivik.ideappsolutions.com.ui.myaccount.channels;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.ChannelApi;
import lorvivik.ideappsolutions.com.framework.FragmentUtils;
import lorvivik.ideappsolutions.com.infrastructure.MsgBox;
import lorvivik.ideappsolutions.com.models.Channel;
import lorvivik.ideappsolutions.com.ui.BaseFragment;
import lorvivik.ideappsolutions.com.ui.MainActivity;

public class ChannelsFragment extends BaseFragment {
    private View progressBar;
    private View contentLayout;
    private RecyclerView channelsRecyclerView;
    private FloatingActionButton newChannelButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_account_channels, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentUtils.setTitleFromStringId(this, R.string.dest_my_account_channels);
        progressBar = view.findViewById(R.id.progress_bar);
        contentLayout = view.findViewById(R.id.content_layout);
        channelsRecyclerView = view.findViewById(R.id.channels_recycler_view);
        channelsRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        channelsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        newChannelButton = view.findViewById(R.id.new_channel_button);
        newChannelButton.setOnClickListener(v -> onNewChannelButtonClicked());
        // The list stays hidden behind the progress bar until the request answers.
        progressBar.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        ChannelApi.index(false, (ok, channels) -> {
            // Ignores a response that arrives after the fragment has left the screen.
            if (!FragmentUtils.isSafe(this)) {
                return;
            }
            if (ok) {
                // The adapter is created only here, so the recycler view has no adapter until the
                // list loads.
                ChannelsAdapter channelsAdapter = new ChannelsAdapter(channels);
                channelsRecyclerView.setAdapter(channelsAdapter);
                contentLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
            else {
                // On failure the message's button navigates back up instead of leaving an empty
                // screen.
                errorAlCargar();
            }
        });
    }

    private void errorAlCargar() {
        MsgBox.showString(getContext(), null, getString(R.string.my_account_channels_fragment_load_error), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).getNavController().navigateUp();
            }
        });
    }

    /**
     * The bundle carries no channel id, so the destination opens its empty create form.
     */
    private void onNewChannelButtonClicked() {
        Bundle args = new Bundle();
        Navigation.findNavController(getView()).navigate(R.id.dest_my_account_channel, args);
    }

    /**
     * Adapter over the list returned by the API, held without copying; each row binds through
     * ChannelViewHolder.
     */
    private class ChannelsAdapter extends RecyclerView.Adapter<ChannelViewHolder> {
        private ArrayList<Channel> channels;

        public ChannelsAdapter(ArrayList<Channel> channels) {
            this.channels = channels;
        }

        @NonNull
        @Override
        public ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_my_account_channel, parent, false);
            return new ChannelViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ChannelViewHolder holder, int position) {
            // Skips positions past the end of the list.
            if (position < channels.size()) {
                Channel channel = channels.get(position);
                holder.bind(channel);
                // The listener captures this row's channel at bind time, and rebinding a recycled
                // holder replaces it, so a tap always opens the channel currently shown.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onChannelSelected(holder.itemView, channel);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return channels.size();
        }

        /**
         * The name and image travel with the id so the destination can show them in its toolbar
         * before its own load finishes.
         */
        private void onChannelSelected(View view, Channel channel) {
            Bundle args = new Bundle();
            args.putInt(ChannelFragment.KEY_ARG_CHANNEL_ID, channel.id);
            args.putString(ChannelFragment.KEY_ARG_CHANNEL_NAME, channel.name);
            args.putString(ChannelFragment.KEY_ARG_CHANNEL_IMAGE, channel.image);
            Navigation.findNavController(view).navigate(R.id.dest_my_account_channel, args);
        }
    }
}
