/*
 * Shows the blog in the shared web view screen, passing the strings "m" and "blog", two nulls and
 * a false flag to init before the parent builds the view.
 */
package lorvivik.ideappsolutions.com.ui.webview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

public class BlogWebViewFragment extends WebViewFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.init(Arrays.asList("m", "blog"), null, null, false);

        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
