/*
 * Shows a dialog listing the channels the caller passes in and reports the one the user taps.
 * onCreateDialog inflates the dialog layout, wires a vertical list with dividers to an inner
 * adapter over that list, and wraps it in an AlertDialog. A tap on a row calls the listener given
 * to setOnChannelSelectedListener and closes the dialog, so the listener must be set before the
 * dialog is shown.
 */
package lorvivik.ideappsolutions.com.ui.myaccount.promos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.models.Channel;

public class NewChannelDialog extends DialogFragment {

    private RecyclerView channelsRecyclerView;
    private ChannelsAdapter channelsAdapter;
    private ArrayList<Channel> channels = new ArrayList<>();

    public interface OnChannelSelectedListener {
        void OnChannelSelected(Channel channel);
    }

    private OnChannelSelectedListener onChannelSelectedListener;

    /**
     * Used when the system recreates the dialog: the list and the listener are not kept, so it
     * offers no channel.
     */
    public NewChannelDialog() {
    }

    public NewChannelDialog(ArrayList<Channel> channels) {
        // Keeps the caller's list itself, not a copy, and the adapter later reads that same list.
        this.channels = channels;
    }

    public void setOnChannelSelectedListener(OnChannelSelectedListener onChannelSelectedListener) {
        this.onChannelSelectedListener = onChannelSelectedListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        // Inflated with a null parent because the AlertDialog has no container yet; the builder
        // receives the view through setView.
        View dialogView = inflater.inflate(R.layout.dialog_my_account_promo_new_channel, null);

        this.channelsRecyclerView = dialogView.findViewById(R.id.channels_recycler_view);
        this.channelsRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        this.channelsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        this.channelsAdapter = new NewChannelDialog.ChannelsAdapter(this.channels);
        this.channelsRecyclerView.setAdapter(this.channelsAdapter);

        return new AlertDialog.Builder(getActivity())
                .setView(dialogView).create();
    }

    private class ChannelsAdapter extends RecyclerView.Adapter<ChannelViewHolder> {

        private ArrayList<Channel> channels;

        public ChannelsAdapter(ArrayList<Channel> channels) {
            this.channels = channels;
        }

        public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_my_account_promo_channel, parent, false);

            return new ChannelViewHolder(view);
        }

        public void onBindViewHolder(ChannelViewHolder holder, int position) {
            // A position beyond the list leaves the row bound to whatever it showed before.
            if (position < this.channels.size()) {

                Channel channel = this.channels.get(position);
                holder.bind(channel);

                // The shared row layout has a menu button that removes channels on the promo
                // screen; here it is hidden because picking is the only action.
                holder.menuButton.setVisibility(View.GONE);

                // The channel is captured at bind time, so the click reports that row's channel;
                // dismissAllowingStateLoss closes the dialog even if the host's state was already
                // saved.
                holder.itemView.setOnClickListener(v -> {
                    onChannelSelectedListener.OnChannelSelected(channel);
                    dismissAllowingStateLoss();
                });
            }
        }

        public int getItemCount() {
            return this.channels.size();
        }
    }
}
