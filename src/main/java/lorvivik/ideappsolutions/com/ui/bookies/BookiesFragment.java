/*
 * Lists bookie reviews. The fragment keeps one list that it shares with its adapter, and on every
 * resume it asks BookieApi.listReviews for fresh data, replacing the list's contents and notifying
 * the adapter only when the call succeeds. Rows come from BookieViewHolder, whose callbacks either
 * open the review screen with the review URL or pass the affiliation link to App.openUrl.
 */
package lorvivik.ideappsolutions.com.ui.bookies;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.BookieApi;
import lorvivik.ideappsolutions.com.framework.FragmentUtils;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.models.Bookie;
import lorvivik.ideappsolutions.com.ui.BaseFragment;

public class BookiesFragment extends BaseFragment {
    private ProgressBar progressBar;

    private RecyclerView bookiesRecycler;
    private BookiesAdapter adapter;

    /**
     * This is the same object the adapter reads, so reloads clear and refill it and never reassign
     * it.
     */
    private ArrayList<Bookie> bookies = new ArrayList<>();

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState)
    {
        return inflater.inflate(
            R.layout.fragment_bookies, container, false
        );
    }

    @Override
    public void onViewCreated(
        @NonNull View v,
        @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);
        FragmentUtils.setTitleFromStringId(this, R.string.dest_bookies);

        progressBar = v.findViewById(R.id.progress_bar);

        // getView() returns v at this point, since onViewCreated receives the view that
        // onCreateView returned.
        bookiesRecycler = getView().findViewById(R.id.bookies_recycler);
        bookiesRecycler.setLayoutManager(
            new LinearLayoutManager(getContext())
        );

        adapter = new BookiesAdapter(bookies);
        bookiesRecycler.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadBookies();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // Cargar bookies cuando se muestra el fragment
    private void loadBookies() {
        // The spinner appears only while the list is empty, so a later resume refreshes behind the
        // rows already shown instead of covering them. For example, the first resume with 0
        // bookies shows it, but coming back from a review with 12 rows loaded does not.
        if (bookies.size() == 0) {
            progressBar.setVisibility(View.VISIBLE);
        }

        BookieApi.listReviews(new BookieApi.ListListener() {
            @Override
            public void onComplete(boolean success, ArrayList<Bookie> bookies) {
                // Hidden on success and failure alike; on failure the rows already shown stay,
                // with no message.
                progressBar.setVisibility(View.GONE);
                if (success) {
                    // Replaced only when the new list arrived, and the adapter is told below.
                    BookiesFragment.this.bookies.clear();
                    BookiesFragment.this.bookies.addAll(bookies);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private class BookiesAdapter
        extends RecyclerView.Adapter<BookieViewHolder>
    {
        private ArrayList<Bookie> bookies;

        public BookiesAdapter(ArrayList<Bookie> bookies) {
            this.bookies = bookies;
        }

        @NonNull
        @Override
        public BookieViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent, int viewType)
        {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.view_holder_bookie_review, parent, false
            );

            return new BookieViewHolder(
                v, new BookieViewHolder.BookieViewHolderListener() {
                    @Override
                    public void onReviewButtonClicked(Bookie bookie) {
                        // The key "bookieUrl" carries the review URL and must match the argument
                        // that the dest_bookie_review destination reads.
                        Bundle args = new Bundle();
                        args.putString(
                            "bookieUrl",
                            bookie.reviewUrl
                        );

                        // BookiesFragment.this is required because a plain this inside the
                        // anonymous listener would refer to the listener, not the fragment.
                        NavController nc =
                            NavHostFragment.findNavController(BookiesFragment.this);

                        if (nc != null) {
                            nc.navigate(R.id.dest_bookie_review, args);
                        }
                    }

                    @Override
                    public void onAffiliationLinkClicked(Bookie bookie) {
                        String affiliationLink = bookie.affiliationLink;
                        // The link is passed unchanged to App.openUrl, together with the fragment.
                        App.openUrl(BookiesFragment.this, affiliationLink);
                    }
                }
            );
        }

        @Override
        public void onBindViewHolder(
            @NonNull BookieViewHolder vh, int position)
        {
            // The check stops get from reading past the end of the shared list.
            if (position < getItemCount()) {
                vh.bind(bookies.get(position));
            }
        }

        @Override
        public int getItemCount() {
            return bookies.size();
        }
    }
}
