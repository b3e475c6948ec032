/*
 * Shows one subscription's detail page through the WebViewFragment base. It builds the page path
 * from the subscription type ordinal and id passed in the arguments, and sets the toolbar to the
 * channel's image and name. The arguments are read in onCreateView, and init is called before the
 * base class builds the view. The toolbar is set on attach and again on every resume.
 */
package lorvivik.ideappsolutions.com.ui.myaccount;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.util.Arrays;

import lorvivik.ideappsolutions.com.ui.MainActivity;
import lorvivik.ideappsolutions.com.ui.webview.WebViewFragment;

public class SubscriptionDetailWebViewFragment extends WebViewFragment {

    /**
     * Mandatory. Subscription type ordinal.
     */
    public static final String KEY_TYPE = "KEY_TYPE";

    /**
     * Mandatory. Subscription ID
     */
    public static final String KEY_ID = "KEY_ID";

    /**
     * Channel name
     */
    public static final String KEY_CHANNEL_NAME = "KEY_CHANNEL_NAME";

    /**
     * Channel image URL
     */
    public static final String KEY_CHANNEL_IMAGE = "KEY_CHANNEL_IMAGE";

    /**
     * Read from the arguments in onCreateView and used by setupToolbar.
     */
    private String channelName;
    private String channelImage;

    public SubscriptionDetailWebViewFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getInt returns 0 for a missing key, so KEY_TYPE and KEY_ID must be supplied, as
        // SubscriptionsFragment does.
        Bundle args = getArguments();
        int type = args.getInt(KEY_TYPE);
        int id = args.getInt(KEY_ID);
        channelName = args.getString(KEY_CHANNEL_NAME);
        channelImage = args.getString(KEY_CHANNEL_IMAGE);

        // The path segments are "account", "subscriptions", the type ordinal and the id, in that
        // order. For example, type 1 and id 42 give account, subscriptions, 1, 42.
        super.init(Arrays.asList("account", "subscriptions", String.valueOf(type), String.valueOf(id)), null, null, true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Setup toolbar
     */
    private void setupToolbar() {
        // Assumes the host activity is MainActivity. The cast fails for any other host.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setupToolbarImageText(getContext(), channelImage, channelName, null);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // onAttach runs before onCreateView, so on the first attach channelName and channelImage
        // are still unset when the toolbar is built.
        super.onAttach(context);
        setupToolbar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the toolbar setup once the fields are filled in, and each time the page comes
        // back to the front, for example after another screen changed the toolbar.
        setupToolbar();
    }
}
