/*
 * Shows the notification settings page in the shared web view, and the page requires a signed-in
 * user.
 */
package lorvivik.ideappsolutions.com.ui.webview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

public class NotificationsSettingsWebViewFragment extends WebViewFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing true means a signed-out user sees the login prompt instead of this page.
        init(Arrays.asList("m", "notification-settings"), null, null, true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
