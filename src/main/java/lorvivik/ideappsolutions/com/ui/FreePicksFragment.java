/*
 * Shows the latest free picks from the Realtime Database "freePicks" node, newest first, and keeps
 * each visible pick's remaining-time display ticking. Bookie affiliation links from
 * BookieAffiliationApi are merged into each pick. On the first resume they are fetched before the
 * database listener is attached, and they are fetched again whenever the signed-in user changes.
 * The query and its listener are created once per view in onViewCreated, then attached in onResume
 * and detached in onPause, together with the auth listener and the one-second refresh task.
 */
package lorvivik.ideappsolutions.com.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.BookieAffiliationApi;
import lorvivik.ideappsolutions.com.framework.FragmentUtils;
import lorvivik.ideappsolutions.com.models.Bookie;
import lorvivik.ideappsolutions.com.models.Pick;
import lorvivik.ideappsolutions.com.ui.picks.FreePickViewHolder;
import lorvivik.ideappsolutions.com.ui.picks.PickViewHolderUtils;

public class FreePicksFragment extends BaseFragment {

    /**
     * Maps bookie id to bookie data. It stays null until a fetch has returned links, and onResume
     * uses that to decide whether a fetch is needed.
     */
    private Map<Integer, Bookie> bookieAffiliationLinks = null;
    /**
     * UID that the current links were fetched for, or null when signed out. onAuthStateChanged
     * compares against it to detect a user change.
     */
    private String userUid = null;

    private FreePicksAdapter adapter;

    /**
     * The adapter holds this same list, so the listener rebuilds it in place and then notifies the
     * adapter.
     */
    private ArrayList<Pick> freePicks = new ArrayList<>();
    private RecyclerView freePicksRecycler;

    private Query freePicksQuery;
    private ValueEventListener freePicksEventListener;

    private FirebaseAuth.AuthStateListener authStateListener;

    /**
     * Main-thread handler, so the refresh task can update views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs once a second while the lifecycle is at least CREATED and the recycler exists,
     * refreshing the remaining time shown by each visible pick. While the list is scrolling it
     * skips the refresh but still reschedules itself.
     */
    private Runnable updatePicksTask = new Runnable() {
        @Override
        public void run() {
            if (FreePicksFragment.this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                if(freePicksRecycler != null) {
                    if (freePicksRecycler.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                        LinearLayoutManager layoutManager = (LinearLayoutManager) freePicksRecycler.getLayoutManager();
                        // With an empty list, both positions are NO_POSITION (-1). The loop then
                        // runs once for -1, finds no holder and does nothing.
                        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                        for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
                            RecyclerView.ViewHolder viewHolder = freePicksRecycler.findViewHolderForAdapterPosition(i);
                            if (viewHolder instanceof FreePickViewHolder) {
                                FreePickViewHolder pickViewHolder = (FreePickViewHolder) viewHolder;
                                pickViewHolder.actualizarTiempoRestanteEvento();
                            }
                        }
                    }
                    handler.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Each scroll event cancels the pending refresh and schedules it one second later. While the
     * user keeps scrolling the task keeps being deferred, and after the last event it resumes its
     * one-second cycle.
     */
    View.OnScrollChangeListener scrollListener = new View.OnScrollChangeListener() {
        @Override
        public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
            // Cuando el usuario esté desplazándose, detener la actualización
            handler.removeCallbacks(updatePicksTask);

            // Cuando el desplazamiento se detiene, iniciar el proceso de actualización usando el Handler
            handler.postDelayed(updatePicksTask, 1000);  // Actualizar cada 1 segundo
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_free_picks, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentUtils.setTitleFromStringId(this, R.string.dest_free_picks);
        TextView lastFreePicksMsgText = getView().findViewById(R.id.last_free_picks_msg_text);
        ProgressBar progressBar = getView().findViewById(R.id.progress);
        freePicksRecycler = getView().findViewById(R.id.free_picks_recycler);
        freePicksRecycler.setOnScrollChangeListener(this.scrollListener);

        freePicksRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new FreePicksAdapter(freePicks);
        freePicksRecycler.setAdapter(adapter);

        // orderByChild("date") with limitToLast(50) keeps the 50 picks with the highest date
        // values. The snapshot arrives in ascending order, so the listener sorts them newest first
        // itself.
        freePicksQuery = FirebaseDatabase.getInstance().getReference().child("freePicks").orderByChild("date").limitToLast(50);
        // The listener is only created here. Data arrives only while it is attached between
        // onResume and onPause.
        freePicksEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Each snapshot replaces the whole list. The empty message is hidden, then the
                // list is cleared and refilled, with bookie links applied as each pick is parsed.
                lastFreePicksMsgText.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                freePicksRecycler.setVisibility(View.VISIBLE);
                freePicks.clear();
                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                    Pick pick = new Pick(dataSnapshot);
                    actualizarBookieAffiliationLink(pick);
                    freePicks.add(pick);
                }
                // Negating Long.compare gives newest first. With dates 100 and 200, Long.compare
                // returns -1 and the negation gives 1, so the pick dated 200 comes first.
                Collections.sort(freePicks, new Comparator<Pick>() {
                    @Override
                    public int compare(Pick left, Pick right) {
                        return -Long.compare(left.date, right.date);
                    }
                });
                adapter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
                // An empty node swaps the list for the no-data message.
                if (freePicks.size() == 0) {
                    lastFreePicksMsgText.setText(R.string.free_picks_fragment_no_data);
                    lastFreePicksMsgText.setVisibility(View.VISIBLE);
                    freePicksRecycler.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // A cancelled read replaces the list with the load-error message.
                progressBar.setVisibility(View.GONE);
                lastFreePicksMsgText.setText(R.string.free_picks_fragment_load_error);
                lastFreePicksMsgText.setVisibility(View.VISIBLE);
                freePicksRecycler.setVisibility(View.GONE);
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both are null until onViewCreated has run, and then only the auth listener and the
        // refresh task are started.
        if(freePicksQuery != null && freePicksEventListener != null) {
            if(bookieAffiliationLinks == null) {
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user != null) {
                    userUid = user.getUid();
                } else {
                    userUid = null;
                }
                // On the first resume, userUid is recorded before the fetch. The auth listener
                // registered below is called once by Firebase when it is added, so it sees an
                // unchanged user and does not fetch the links a second time.
                BookieAffiliationApi.getLinks((apiError, links) -> {
                    bookieAffiliationLinks = links;
                    // A reply after onPause attaches nothing, and one of two requests (paused and
                    // resumed before the first reply) does not attach the listener twice.
                    freePicksQuery.removeEventListener(freePicksEventListener);
                    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                        freePicksQuery.addValueEventListener(freePicksEventListener);
                });
            } else {
                // When the links are already known, the listener is attached right away, and its
                // first callback delivers the current snapshot.
                freePicksQuery.addValueEventListener(freePicksEventListener);
            }
        }
        // A new lambda is registered on every resume and removed in onPause, so at most one auth
        // listener from this fragment is registered at a time.
        authStateListener = auth -> onAuthStateChanged(auth);
        FirebaseAuth.getInstance().addAuthStateListener(authStateListener);
        // Starts the refresh cycle. onPause removes every pending run of it.
        handler.postDelayed(updatePicksTask, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        if(freePicksQuery != null && freePicksEventListener != null) {
            freePicksQuery.removeEventListener(freePicksEventListener);
        }
        FirebaseAuth.getInstance().removeAuthStateListener(authStateListener);
        authStateListener = null;
        handler.removeCallbacks(updatePicksTask);
    }

    /**
     * On a user change, the links are fetched again for the new user and reapplied to the picks
     * already shown. Identical UIDs, including two nulls, do nothing.
     */
    private void onAuthStateChanged(FirebaseAuth auth) {
        if (this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            FirebaseUser firebaseUser = auth.getCurrentUser();
            String uid = null;
            if(firebaseUser != null)
                uid = firebaseUser.getUid();
            if(!Objects.equals(uid, userUid)) {
                userUid = uid;
                BookieAffiliationApi.getLinks((error, links) -> {
                    bookieAffiliationLinks = links;
                    for(Pick pick : freePicks) {
                        actualizarBookieAffiliationLink(pick);
                    }
                    adapter.notifyDataSetChanged();
                });
            }
        }
    }

    /**
     * Overwrites a pick's link and image only when the current map has its bookie id. Otherwise
     * the pick keeps the values it already had, including any set from an earlier map.
     */
    private void actualizarBookieAffiliationLink(Pick pick) {
        if(bookieAffiliationLinks != null && bookieAffiliationLinks.containsKey(pick.bookieId)) {
            Bookie bookie = bookieAffiliationLinks.get(pick.bookieId);
            pick.bookieAffiliationLink = bookie.affiliationLink;
            pick.bookieImage = bookie.image;
        }
    }

    /**
     * Binds picks to FreePickViewHolder rows. Each row's click handlers forward to
     * PickViewHolderUtils, passing this fragment.
     */
    private class FreePicksAdapter extends RecyclerView.Adapter<FreePickViewHolder> {

        private ArrayList<Pick> picks;

        public FreePicksAdapter(ArrayList<Pick> picks) {
            this.picks = picks;
        }

        @Override
        public FreePickViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View rootView = layoutInflater.inflate(R.layout.view_holder_pick, parent, false);
            return new FreePickViewHolder(rootView, FreePicksFragment.this,
                    (view, pick) -> PickViewHolderUtils.onHeaderClicked(view, pick),
                    (view, pick) -> PickViewHolderUtils.onPickDetailsClicked(FreePicksFragment.this, pick),
                    (view, pick) -> PickViewHolderUtils.onBookieAffiliationLinkClicked(FreePicksFragment.this, view, pick),
                    (view, pick) -> PickViewHolderUtils.onPickReportClicked(FreePicksFragment.this, view, pick));
        }

        @Override
        public void onBindViewHolder(FreePickViewHolder holder, int position) {
            // Skips binding a position past the end of the list, which the database listener
            // rebuilds in place.
            if (position < getItemCount()) {
                Pick pick = picks.get(position);
                holder.bind(pick);
            }
        }

        @Override
        public int getItemCount() {
            return picks.size();
        }
    }

}
