/*
 * Shows a bookmaker review page in the shared web view, building its path around the value passed
 * under bookieUrl.
 */
package lorvivik.ideappsolutions.com.ui.webview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

public class BookieReviewWebViewFragment extends WebViewFragment {

    public static final String KEY_ARG_BOOKIE_URL = "bookieUrl";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The arguments bundle must be set before the view is created.
        String bookieUrl = args.getString(KEY_ARG_BOOKIE_URL);

        // With bookieUrl set to abc, the path segments are bookmakers, abc, review, and no login
        // is required.
        init(Arrays.asList("bookmakers", bookieUrl, "review"), null, null, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
