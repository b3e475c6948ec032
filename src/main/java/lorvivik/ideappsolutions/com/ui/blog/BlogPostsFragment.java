/*
 * Shows the blog screen. On each resume it fetches posts, categories and an optional featured post
 * through BlogApi, then builds an "All" tab plus one tab per category and copies the matching
 * posts into the list for the selected tab. blogPosts holds every fetched post, while
 * filteredBlogPosts is the same list object the adapter reads, and loadBlogPosts refills it in
 * place before notifying. The tab listener is attached after the tabs are built and detached in
 * onPause. Tapping the featured image or a row opens the post screen with that post's URL, and a
 * failed load shows a dialog that navigates back.
 */
package lorvivik.ideappsolutions.com.ui.blog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.BlogApi;
import lorvivik.ideappsolutions.com.framework.FragmentUtils;
import lorvivik.ideappsolutions.com.infrastructure.MsgBox;
import lorvivik.ideappsolutions.com.models.BlogCategory;
import lorvivik.ideappsolutions.com.models.BlogPost;
import lorvivik.ideappsolutions.com.ui.BaseFragment;
import lorvivik.ideappsolutions.com.ui.MainActivity;

public class BlogPostsFragment extends BaseFragment {
    private ProgressBar progressBar;

    private LinearLayout blogPostsLayout;
    private ImageView featuredImage;
    private TabLayout tabLayout;

    private RecyclerView blogPostsRecycler;
    private BlogPostsAdapter adapter;

    /**
     * Because this field is static, the last selected tab position is shared by every instance and
     * outlives a recreated fragment. setupTabs uses it to restore the tab when the tabs are
     * rebuilt.
     */
    private static int initialTab;
    private ArrayList<BlogCategory> blogCategories = new ArrayList<>();
    private ArrayList<BlogPost> blogPosts = new ArrayList<>();
    /**
     * The adapter holds this exact list, so it must be changed in place and never reassigned, or
     * the list on screen would stop following the filter.
     */
    private ArrayList<BlogPost> filteredBlogPosts = new ArrayList<>();

    /**
     * The filter is chosen by tab id, not by tab position: id 0 is the "All" tab and any other id
     * is a category id. Only the position is saved, so the tab can be restored after the next
     * load.
     */
    private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override public void onTabSelected(TabLayout.Tab tab) {
            initialTab = tab.getPosition();
            loadBlogPosts(tab.getId());
        }

        @Override public void onTabUnselected(TabLayout.Tab tab) {}

        // TabLayout.selectTab on the tab that is already current fires onTabReselected rather than
        // onTabSelected. This path must therefore filter too, as happens when setupTabs selects
        // the "All" tab, which addTab has already made current.
        @Override public void onTabReselected(TabLayout.Tab tab) {
            loadBlogPosts(tab.getId());
        }
    };

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        return inflater.inflate(
            R.layout.fragment_blog_posts, container, false
        );
    }

    @Override
    public void onViewCreated(
        @NonNull View v,
        @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);
        FragmentUtils.setTitleFromStringId(this, R.string.dest_blog);

        progressBar = v.findViewById(R.id.progress_bar);

        blogPostsLayout = v.findViewById(R.id.blog_posts_layout);
        featuredImage = v.findViewById(R.id.featured_image);
        tabLayout = v.findViewById(R.id.tab_layout);

        // getView() returns v at this point, since onViewCreated receives the view that
        // onCreateView returned.
        blogPostsRecycler = getView().findViewById(R.id.blog_posts_recycler);
        blogPostsRecycler.setLayoutManager(
            new LinearLayoutManager(getContext())
        );

        adapter = new BlogPostsAdapter(filteredBlogPosts);
        blogPostsRecycler.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        init();
    }

    @Override
    public void onPause() {
        super.onPause();
        tabLayout.removeOnTabSelectedListener(tabSelectedListener);
    }

    private void init() {
        // The list is cleared first so that a repeated resume does not append the fetched posts to
        // the previous batch.
        blogPosts.clear();

        blogPostsLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        BlogApi.list(new BlogApi.ListListener() {
            @Override
            public void onComplete(
                boolean success,
                BlogPost featuredBlogPost,
                ArrayList<BlogCategory> blogCategories,
                ArrayList<BlogPost> blogPosts)
            {
                // The reply can arrive after the user left the screen; nothing is shown then.
                if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                    return;
                }
                // The posts are stored before setupTabs runs, because selecting a tab there calls
                // loadBlogPosts, which filters blogPosts.
                if (success) {
                    setupFeaturedBlogPost(featuredBlogPost);
                    BlogPostsFragment.this.blogPosts.addAll(blogPosts);
                    setupTabs(blogCategories);
                    blogPostsLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                } else {
                    errorAlCargar();
                }
            }
        });
    }

    private void setupFeaturedBlogPost(final BlogPost featuredBlogPost) {
        // A null featured post hides the image view instead of leaving an earlier image visible.
        if (featuredBlogPost != null) {
            Glide
                .with(this)
                .load(featuredBlogPost.image)
                .into(featuredImage);

            featuredImage.setVisibility(View.VISIBLE);

            featuredImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openBlogPost(featuredBlogPost);
                }
            });
        } else {
            featuredImage.setVisibility(View.GONE);
        }
    }

    private void setupTabs(ArrayList<BlogCategory> blogCategories) {
        // Removes the tabs from the previous load, so every successful load rebuilds them from
        // scratch.
        tabLayout.removeAllTabs();

        TabLayout.Tab allTab = tabLayout.newTab();
        // Id 0 marks the "All" tab, and loadBlogPosts treats 0 as no filter, so a category whose
        // id was 0 would show every post.
        allTab.setId(0);
        allTab.setText(getString(R.string.blog_posts_fragment_all));
        tabLayout.addTab(allTab);

        for (BlogCategory category : blogCategories) {
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setId(category.id);
            tab.setText(category.description);
            tabLayout.addTab(tab);
        }

        // The listener is attached only after the tabs exist. Adding the first tab makes it
        // current while no listener is set, so building the tabs does not start any filtering.
        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        // For example, with 2 categories there are 3 tabs: a saved initialTab of 1 selects the
        // first category tab, while a saved value of 3 fails the check and nothing is selected
        // here.
        if (initialTab < tabLayout.getTabCount()) {
            tabLayout.selectTab(
                tabLayout.getTabAt(initialTab)
            );
        }
    }

    private void loadBlogPosts(int tabId) {
        // For example, with posts in categories 5, 7 and 5, a tabId of 5 keeps the first and third
        // posts, and a tabId of 0 keeps all three.
        filteredBlogPosts.clear();

        for (BlogPost post : blogPosts) {
            if (tabId == 0 || tabId == post.blogCategoryId) {
                filteredBlogPosts.add(post);
            }
        }

        adapter.notifyDataSetChanged();
    }

    private void openBlogPost(BlogPost blogPost) {
        Bundle args = new Bundle();
        // The key "blogPostUrl" must match the argument that the dest_blog_post destination reads.
        args.putString("blogPostUrl", blogPost.url);

        NavController nc = NavHostFragment.findNavController(this);
        if (nc != null) {
            nc.navigate(R.id.dest_blog_post, args);
        }
    }

    private class BlogPostsAdapter
        extends RecyclerView.Adapter<BlogPostViewHolder>
    {
        private ArrayList<BlogPost> blogPosts;

        public BlogPostsAdapter(ArrayList<BlogPost> blogPosts) {
            this.blogPosts = blogPosts;
        }

        @NonNull
        @Override
        public BlogPostViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent, int viewType)
        {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.view_holder_blog_post, parent, false
            );

            return new BlogPostViewHolder(
                v, new BlogPostViewHolder.BlogPostViewHolderListener() {
                    @Override public void onBlogPostClicked(BlogPost blogPost) {
                        openBlogPost(blogPost);
                    }
                }
            );
        }

        @Override
        public void onBindViewHolder(
            @NonNull BlogPostViewHolder vh, int position)
        {
            // The check stops get from reading past the end of the shared list.
            if (position < getItemCount()) {
                vh.bind(blogPosts.get(position));
            }
        }

        @Override
        public int getItemCount() {
            return blogPosts.size();
        }
    }

    /**
     * Shows the load error with no title. The click handler calls navigateUp on the host's
     * NavController, and its cast requires the fragment to be hosted by MainActivity.
     */
    private void errorAlCargar() {
        MsgBox.showString(
            getContext(),
            null,
            getString(R.string.blog_posts_fragment_load_error),
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).getNavController().
                        navigateUp();
                }
            }
        );
    }
}
