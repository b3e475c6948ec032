/*
 * Loads invoices with an authenticated GET and passes them to a ListListener. On transport
 * failure, a null body or any parse error, the listener gets false and null. A null listener means
 * the result is discarded.
 */
package lorvivik.ideappsolutions.com.api;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import lorvivik.ideappsolutions.com.framework.HttpAuth;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.models.Invoice;

public class InvoiceApi {

    public static void list(int year, int month, boolean issued, ListListener listener) {
        // Issued invoices are requested for one period, built as year-month with %d and no zero
        // padding, so month 3 gives a segment ending in "-3". Received invoices ignore year and
        // month and use the fixed received-invoices path.
        String url = issued ?
                App.buildApiUrl(Arrays.asList("issued-invoices", String.format("%d-%d", year, month)), null)
                : App.buildApiUrl("received-invoices", null);
        HttpAuth.get(url, (success, resultJson) -> {
            if (success && resultJson != null) {
                try {
                    JSONArray jsonData = resultJson.getJSONArray("data");
                    // The invoices sit in the first element of the "data" array, not in "data"
                    // itself. An empty "data" array throws, and that is reported as failure.
                    JSONArray jsonInvoices = jsonData.getJSONArray(0);
                    ArrayList<Invoice> invoices = new ArrayList<>();
                    for (int i = 0; i < jsonInvoices.length(); i++) {
                        JSONObject jsonInvoice = jsonInvoices.getJSONObject(i);
                        invoices.add(new Invoice(jsonInvoice));
                    }

                    if (listener != null) {
                        listener.onComplete(true, invoices);
                    }
                    // This return keeps the failure callback below from running after a success.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (listener != null) {
                listener.onComplete(false, null);
            }
        });
    }

    public interface ListListener {
        void onComplete(boolean success, ArrayList<Invoice> invoices);
    }
}
