/*
 * Opens the order page for renewing a subscription to a tipster's channel. The alias and channel
 * id come from the arguments, and the page requires a signed-in user.
 */
package lorvivik.ideappsolutions.com.ui.webview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

public class RenewSubscriptionFragment extends WebViewFragment {

    public static final String KEY_ARG_TIPSTER_ALIAS = "tipsterAlias";
    public static final String KEY_ARG_CHANNEL_ID = "channelServiceId";

    /**
     * Filled from the arguments in onCreateView and used only to build the path there.
     */
    private String tipsterAlias;
    private String channelId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        tipsterAlias = args.getString(KEY_ARG_TIPSTER_ALIAS);
        channelId = args.getString(KEY_ARG_CHANNEL_ID);

        // With alias abc and channel 7, the path is m, tipster, abc, order, 7.
        init(Arrays.asList("m", "tipster", tipsterAlias, "order", channelId), null, null, true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
