/*
 * Shows the rankings page in the shared web view, and the page loads without requiring a signed-in
 * user.
 */
package lorvivik.ideappsolutions.com.ui.webview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

public class RankingsWebViewFragment extends WebViewFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The path segments are m then rankings. With no params or bookmark, only the shared web
        // view params go into the query.
        init(Arrays.asList("m", "rankings"), null, null, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
