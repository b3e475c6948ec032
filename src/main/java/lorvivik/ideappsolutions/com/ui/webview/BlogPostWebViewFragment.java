/*
 * Shows a blog post in the shared web view, taking the post's path segment from the argument
 * stored under blogPostUrl.
 */
package lorvivik.ideappsolutions.com.ui.webview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

public class BlogPostWebViewFragment extends WebViewFragment {

    public static final String KEY_ARG_BLOG_POST_URL = "blogPostUrl";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The arguments bundle must be set before the view is created, because this reads from it
        // without a check.
        String blogPostUrl = args.getString(KEY_ARG_BLOG_POST_URL);

        // For a value x the path is blog then x, and the page loads without a signed-in user.
        init(Arrays.asList("blog", blogPostUrl), null, null, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
