/*
 * Shows the privacy policy page in the shared web view without requiring login, then sets the
 * screen title from a string resource.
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

public class PrivacyPolicyWebViewFragment extends WebViewFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A single path segment with no params or bookmark. The last argument is false, so the
        // page loads even when nobody is signed in.
        init(Arrays.asList("privacy-policy"), null, null, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The base call sets up the web view and starts loading first. The title is set only after
        // that, once the view exists.
        super.onViewCreated(view, savedInstanceState);
        FragmentUtils.setTitleFromStringId(this, R.string.dest_privacy_policy);
    }
}
