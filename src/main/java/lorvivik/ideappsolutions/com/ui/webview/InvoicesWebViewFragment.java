/*
 * Shows invoices in the shared web view screen; init gets the strings "m" and "invoices", two
 * nulls and a true flag before the parent builds the view.
 */
package lorvivik.ideappsolutions.com.ui.webview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

public class InvoicesWebViewFragment extends WebViewFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.init(Arrays.asList("m", "invoices"), null, null, true);

        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
