/*
 * Shows the signed-in user's activity feed as a paged list. The first page loads when the view is
 * created with an empty list. The next page loads when the list can no longer scroll down. A swipe
 * or a successful new post reloads from offset 0. loadPage is the one method that calls
 * ActivityApi.list, and it appends the results to the list shared with the adapter.
 * actualizarEstado switches between the feed, a sign-in prompt and an empty-feed prompt. While the
 * fragment is resumed, a handler task ticks every second to refresh the countdowns on visible pick
 * rows.
 */
package lorvivik.ideappsolutions.com.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.ActivityApi;
import lorvivik.ideappsolutions.com.api.ActivityListResult;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.models.Activity;
import lorvivik.ideappsolutions.com.models.UserData;
import lorvivik.ideappsolutions.com.ui.HomeTabFragment;
import lorvivik.ideappsolutions.com.ui.MainActivity;
import lorvivik.ideappsolutions.com.ui.NoFollowsFragment;
import lorvivik.ideappsolutions.com.ui.NoUserFragment;
import lorvivik.ideappsolutions.com.ui.picks.PickViewHolderUtils;

public class ActivityFragment extends HomeTabFragment implements NewPostDialog.NewPostDialogListener {
    /**
     * Selects which single view is shown: the sign-in prompt, the empty-feed prompt or the list.
     */
    private enum Estado {
        NO_USER, NO_DATA, DATA
    }

    private ProgressBar progressBar;
    private NoUserFragment noUserFragment;
    private NoFollowsFragment noDataFragment;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView activityRecyclerView;
    /**
     * The same list object is handed to the adapter, so changes here change what it shows. The
     * list belongs to the fragment instance, not to the view, which is why onViewCreated loads
     * data only when the list is empty.
     */
    private ArrayList<Activity> activities = new ArrayList<>();
    private ActivityAdapter adapter;
    /**
     * True while a page request is in flight. loadPage returns at once while it is set, so
     * repeated scroll events at the bottom send only one request.
     */
    private boolean loading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_activity, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = view.findViewById(R.id.progress_bar);

        noUserFragment = (NoUserFragment)getChildFragmentManager().findFragmentById(R.id.no_user_fragment);
        noUserFragment.setLoginButtonClickListener(() -> {
            Navigation.findNavController(view).navigate(R.id.dest_login);
        });
        // Both prompts start hidden; actualizarEstado later decides which one appears.
        noUserFragment.getView().setVisibility(View.GONE);

        noDataFragment = (NoFollowsFragment)getChildFragmentManager().findFragmentById(R.id.no_follows_fragment);
        noDataFragment.setTipsterSearchButtonClickListener(() -> {
            Navigation.findNavController(view).navigate(R.id.dest_tipsters);
        });
        noDataFragment.getView().setVisibility(View.GONE);

        activityRecyclerView =  getView().findViewById(R.id.activity_recycler);

        adapter = new ActivityAdapter(activities);
        activityRecyclerView.setAdapter(adapter);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        activityRecyclerView.setLayoutManager(manager);

        activityRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // canScrollVertically(1) is false once the list is at its bottom. onScrolled can
                // fire several times there, and the loading flag drops the repeats.
                if (!recyclerView.canScrollVertically(1)) {
                    loadPage(false);
                }
            }
        });

        refreshLayout = getView().findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });

        FloatingActionButton actionButton = getView().findViewById(R.id.action_button);
        UserData userData = MainActivity.getUserData();
        // Only tipster users get the button that opens the new-post dialog. The user data is read
        // once, when the view is created.
        if (userData != null && userData.isTipster) {
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentManager fragmentManager = getChildFragmentManager();
                    // The fragment is passed in as the listener, so onDialogClosed runs when the
                    // dialog ends.
                    NewPostDialog newPostDialog = NewPostDialog.newInstance(ActivityFragment.this);
                    newPostDialog.show(fragmentManager, null);
                }
            });
        } else {
            actionButton.setVisibility(View.GONE);
        }

        // Se carga la primera página de resultados
        if (activities.size() == 0) {
            refreshData();
        }
    }

    /**
     * The no-argument Handler uses the Looper of the thread that constructs the fragment, and the
     * tick task runs on that thread.
     */
    private Handler handler = new Handler();
    private Runnable updatePicksTask = new Runnable() {
        @Override
        public void run() {
            // Rescheduling happens only inside this check, so the chain of ticks ends once the
            // fragment is below CREATED or the list view is missing. While the drawer or the list
            // is moving, the update is skipped but the next tick is still posted.
            if (ActivityFragment.this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)
                    && activityRecyclerView != null) {
                // Se actualizan los datos que cambian en los puntos de vista de las apuestas visibles
                if (getMainActivity().isDrawerStateIdle()
                        && activityRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager)activityRecyclerView.getLayoutManager();
                    // Only the rows currently on screen are touched. The instanceof check below
                    // skips any position whose holder is missing or is not a pick row.
                    int primeraVisible = layoutManager.findFirstVisibleItemPosition();
                    int ultimaVisible = layoutManager.findLastVisibleItemPosition();

                    for (int i = primeraVisible; i <= ultimaVisible; i++) {
                        RecyclerView.ViewHolder holder = activityRecyclerView.findViewHolderForAdapterPosition(i);

                        if (holder instanceof ActivityPickViewHolder) {
                            ((ActivityPickViewHolder)holder).actualizarTiempoRestanteEvento();
                        }
                    }
                }

                // The one-second period matches the first post made in onResume.
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The task is posted on resume and removed on pause, so the ticking runs only while the
        // fragment is resumed, and a pause followed by a resume leaves a single chain.
        handler.postDelayed(updatePicksTask, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(updatePicksTask);
    }

    @Override
    public void onDialogClosed(boolean success) {
        if (success) {
            // After a successful post the feed reloads from the start. If a page request is still
            // in flight, the loading guard skips this reload.
            Toast.makeText(getContext(), "Publicación subida con éxito.", Toast.LENGTH_LONG).show();
            loadPage(true);
        }
    }

    /**
     * Shows the view for the given state and hides the other two. Nothing changes when the
     * fragment is below CREATED.
     */
    private void actualizarEstado(Estado estado) {
        // Se valida que el estado del ciclo de vida del Fragmento sea correcto
        if (this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            refreshLayout.setVisibility(estado == Estado.DATA ? View.VISIBLE : View.GONE);

            View noUserView = noUserFragment.getView();
            // A child fragment's view can be null; in that case it is left as it is.
            if (noUserView != null) {
                noUserFragment.getView().setVisibility(estado == Estado.NO_USER ? View.VISIBLE : View.GONE);
            }

            View noDataFragmentView = noDataFragment.getView();
            if (noDataFragmentView != null) {
                noDataFragmentView.setVisibility(estado == Estado.NO_DATA ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void loadPage(boolean refresh) {
        if (loading) {
            return;
        }

        loading = true;

        // A swipe already shows its own spinner, so the centre progress bar is used only for
        // scroll loads and for refreshes started from code.
        if (!refreshLayout.isRefreshing()) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // Clearing first makes the offset below 0, so a refresh fetches the first page again. The
        // adapter is told at once so it does not keep rows that were removed.
        if (refresh) {
            activities.clear();
            adapter.notifyDataSetChanged();
        }

        // The offset is the number of items already held. After two full pages of 50 with nothing
        // skipped, it is 100.
        int offset = activities.size();
        ActivityApi.list(offset, new ActivityApi.ListListener() {
            @Override
            public void onComplete(boolean success, ActivityListResult result) {
                // The reply can arrive after the user left the screen; nothing is shown then.
                if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                    return;
                }
                if (success) {
                    // result is non-null here because ActivityApi always passes one when success
                    // is true.
                    activities.addAll(result.activities);

                    // An empty list after a successful load means the feed has nothing to show. A
                    // later empty page leaves earlier items in place, and the state stays DATA.
                    if (activities.size() == 0) {
                        actualizarEstado(Estado.NO_DATA);
                    } else {
                        actualizarEstado(Estado.DATA);
                        // Reports as inserted exactly the rows this page added.
                        adapter.notifyItemRangeInserted(offset, result.activities.size());
                    }
                }

                // Whichever indicator was started is turned off. The refreshed toast appears only
                // after a swipe refresh.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                    App.showToast(getContext(), R.string.activity_refershed_msg);
                } else {
                    progressBar.setVisibility(View.GONE);
                }

                // The flag is cleared last, after a failure too, so the next scroll or refresh can
                // send a request again.
                loading = false;
            }
        });
    }

    /**
     * Shows the list area first. With a signed-in Firebase user, the feed reloads from offset 0;
     * otherwise the sign-in prompt replaces the list and no request is sent.
     */
    private void refreshData() {
        actualizarEstado(Estado.DATA);

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            loadPage(true);
        } else {
            actualizarEstado(Estado.NO_USER);
        }
    }

    /**
     * Reads straight from the fragment's list, so the fragment must notify it after every change
     * to that list.
     */
    private class ActivityAdapter extends RecyclerView.Adapter<ActivityViewHolder> {
        private ArrayList<Activity> activities;

        public ActivityAdapter(ArrayList<Activity> activities) {
            this.activities = activities;
        }

        @NonNull
        @Override
        public ActivityViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ActivityViewHolder holder;
            // viewType is an ActivityType ordinal produced by getItemViewType and mapped back to
            // the enum here. PICK gets the pick layout with a header and its two click handlers;
            // every other type, UNKNOWN included, gets the post layout.
            Activity.ActivityType type = Activity.ActivityType.values()[viewType];

            if (type == Activity.ActivityType.PICK) {
                View pickView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_holder_pick_with_header, parent, false);
                holder = new ActivityPickViewHolder(pickView,
                        (v, pick) -> PickViewHolderUtils.onHeaderClicked(v, pick),
                        (v, pick) -> PickViewHolderUtils.onPickDetailsClicked(ActivityFragment.this, pick));
            } else {
                View activityView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_holder_activity_post, parent, false);
                holder = new ActivityPostViewHolder(activityView);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull ActivityViewHolder holder, int position) {
            if (position < getItemCount()) {
                holder.bind(activities.get(position));
            }
        }

        @Override
        public int getItemCount() {
            return activities.size();
        }

        @Override
        public int getItemViewType(int position) {
            // A position past the end falls back to the POST type, which gets the post layout.
            if (position < activities.size()) {
                return activities.get(position).getActivityTypeEnum().ordinal();
            } else {
                return Activity.ActivityType.POST.ordinal();
            }
        }
    }
}
