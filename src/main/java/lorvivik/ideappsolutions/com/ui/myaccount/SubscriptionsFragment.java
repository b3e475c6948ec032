/*
 * Lists either the active or the expired subscriptions, depending on the "expired" argument, and
 * reloads the list each time the fragment resumes. The adapter shares the fragment's subscriptions
 * list, so reloads and removals change that list and then call notifyDataSetChanged. actualizar
 * switches between the list and the empty-state text. Unsubscribing asks for confirmation, calls
 * ChannelApi.salirDelCanal and removes the row locally on success. More details opens the detail
 * page with the arguments SubscriptionDetailWebViewFragment reads.
 */
package lorvivik.ideappsolutions.com.ui.myaccount;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.ChannelApi;
import lorvivik.ideappsolutions.com.api.MySubscriptionsApi;
import lorvivik.ideappsolutions.com.framework.FragmentUtils;
import lorvivik.ideappsolutions.com.models.Subscription;
import lorvivik.ideappsolutions.com.ui.BaseFragment;

public class SubscriptionsFragment extends BaseFragment {
    private View progressBar;
    private RecyclerView subscriptionsRecyclerView;
    private RecyclerView.LayoutManager subscriptionsLayoutManager;
    private ArrayList<Subscription> subscriptions;
    private SubscriptionsAdapter subscriptionsAdapter;
    private TextView noSubscriptionsText;
    /**
     * Read from the arguments in onViewCreated. It selects which list MySubscriptionsApi returns
     * and which empty-state text is shown.
     */
    private boolean expired;

    public SubscriptionsFragment() {
        // The list is created here, in the constructor the system uses to recreate the fragment,
        // so it always exists before onViewCreated hands it to the adapter.
        this.subscriptions = new ArrayList<>();
    }

    /**
     * The flag is kept in the arguments, so a fragment the system recreates gets it again.
     */
    public SubscriptionsFragment(boolean expired) {
        // Runs the no-argument constructor first so the list is created here too.
        this();
        Bundle args = new Bundle();
        args.putBoolean("expired", expired);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_account_subscriptions, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // requireArguments throws if no arguments were set, so the fragment has to be created
        // through the boolean constructor.
        expired = requireArguments().getBoolean("expired");
        FragmentUtils.setTitleFromStringId(this, R.string.dest_my_account_subscriptions);
        progressBar = view.findViewById(R.id.progress_bar);
        noSubscriptionsText = view.findViewById(R.id.no_subscriptions_text);
        noSubscriptionsText.setText(expired ? R.string.fragment_my_account_expired_subscriptions_no_data : R.string.fragment_my_account_subscriptions_no_data);
        subscriptionsRecyclerView = view.findViewById(R.id.subscriptions_recycler);
        subscriptionsRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        subscriptionsLayoutManager = new LinearLayoutManager(getContext());
        subscriptionsRecyclerView.setLayoutManager(subscriptionsLayoutManager);
        subscriptionsAdapter = new SubscriptionsAdapter(subscriptions);
        subscriptionsRecyclerView.setAdapter(subscriptionsAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadSubscriptions();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void loadSubscriptions() {
        // The progress bar is shown only when nothing is displayed yet. A reload on resume keeps
        // the old rows on screen until the new ones replace them.
        if (subscriptions.size() == 0) {
            progressBar.setVisibility(View.VISIBLE);
        }
        MySubscriptionsApi.list(expired, new MySubscriptionsApi.ListListener() {
            @Override
            public void onComplete(boolean success, ArrayList<Subscription> items) {
                // The list is cleared even when the call fails, so a failed load ends in the empty
                // state with its no-subscriptions text.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                    subscriptions.clear();
                    if (success) {
                        subscriptions.addAll(items);
                    }
                    subscriptionsAdapter.notifyDataSetChanged();
                    actualizar();
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Exactly one of the list and the empty-state text is visible, based on whether subscriptions
     * is empty.
     */
    private void actualizar() {
        boolean empty = subscriptions.isEmpty();
        subscriptionsRecyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        noSubscriptionsText.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /**
     * Holds the same list object as the fragment, so changes made in loadSubscriptions and
     * unsubscribe show up after notifyDataSetChanged.
     */
    private class SubscriptionsAdapter extends  RecyclerView.Adapter<SubscriptionViewHolder> {
        private ArrayList<Subscription> subscriptions;

        public SubscriptionsAdapter(ArrayList<Subscription> subscriptions) {
            this.subscriptions = subscriptions;
        }

        @NonNull
        @Override
        public SubscriptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View subscriptionView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_myaccount_subscription, parent, false);
            // Each holder gets its own listener. The listener keeps a reference to its row view so
            // it can find the NavController when navigating.
            return new SubscriptionViewHolder(subscriptionView, new SubscriptionViewHolder.SubscriptionViewHolderListener() {
                @Override
                public void onUnsubscribeButtonClicked(Subscription subscription) {
                    SubscriptionsFragment.this.unsubscribe(subscription);
                }

                @Override
                public void onMoreDetailsButtonClicked(Subscription subscription) {
                    Bundle args = new Bundle();
                    // The type is passed as its enum ordinal, and the detail fragment uses that
                    // ordinal as a path segment.
                    args.putInt(SubscriptionDetailWebViewFragment.KEY_TYPE, subscription.type.ordinal());
                    args.putInt(SubscriptionDetailWebViewFragment.KEY_ID, subscription.id);
                    args.putString(SubscriptionDetailWebViewFragment.KEY_CHANNEL_NAME, subscription.channelName);
                    args.putString(SubscriptionDetailWebViewFragment.KEY_CHANNEL_IMAGE, subscription.channelImage);
                    Navigation.findNavController(subscriptionView).navigate(R.id.dest_subscription_detail, args);
                }
            });
        }

        @Override
        public void onBindViewHolder(@NonNull SubscriptionViewHolder holder, int position) {
            // Guards against a position outside the shared list. Such a row is left unbound.
            if (position < subscriptions.size()) {
                holder.bind(subscriptions.get(position));
            }
        }

        @Override
        public int getItemCount() {
            return subscriptions.size();
        }
    }

    /**
     * The leave request is sent only after the user confirms. On success the subscription is
     * removed locally instead of reloading the list, and actualizar shows the empty text if it was
     * the last row.
     */
    private void unsubscribe(Subscription subscription) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.my_account_channel_fragment_delete_dialog_title)
                .setMessage(R.string.subscriptions_fragment_subscription_cancel_confirm)
                .setPositiveButton(R.string.general_yes, (dialog, which) -> {
                    progressBar.setVisibility(View.VISIBLE);
                    ChannelApi.salirDelCanal(
                        subscription.tipsterAlias,
                        subscription.channelId,
                        (success, error) -> {
                            // Results that arrive after the fragment is destroyed are ignored, and
                            // the progress bar is left as it was.
                            if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                                return;
                            }
                            if (success) {
                                subscriptions.remove(subscription);
                                subscriptionsAdapter.notifyDataSetChanged();
                                actualizar();
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(getContext(), R.string.subscriptions_fragment_subscription_cancel_success, Toast.LENGTH_LONG).show();
                            } else {
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(getContext(), R.string.subscriptions_fragment_subscription_cancel_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    );
                })
                .setNegativeButton(R.string.general_no, null)
                .show();
    }
}
