/*
 * Shows the FAQ page in the shared web view without requiring login, and sets the screen title
 * from a string resource once the view exists.
 */
package lorvivik.ideappsolutions.com.ui.webview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.framework.FragmentUtils;

public class FaqWebViewFragment extends WebViewFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The path segments are m then faq, with no extra params or bookmark. init runs before the
        // base onCreateView so the target is stored before the page is loaded.
        init(Arrays.asList("m", "faq"), null, null, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The base call wires up the web view and starts the load, and the title is set after
        // that.
        super.onViewCreated(view, savedInstanceState);
        FragmentUtils.setTitleFromStringId(this, R.string.dest_faq);
    }
}
