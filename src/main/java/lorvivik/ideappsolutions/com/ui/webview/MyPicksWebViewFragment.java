/*
 * Shows the user's picks page in the shared web view, and the page requires a signed-in user.
 */
package lorvivik.ideappsolutions.com.ui.webview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

public class MyPicksWebViewFragment extends WebViewFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing true means a signed-out user sees the login prompt in place of the page.
        init(Arrays.asList("m", "stats"), null, null, true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
