/*
 * Loads the account's subscriptions, either expired or current, with an authenticated GET and
 * turns each entry into a Subscription. The outcome goes to a ListListener: the list on success,
 * or false and null on transport failure, a null body or any parse error. A null listener drops
 * the result.
 */
package lorvivik.ideappsolutions.com.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import lorvivik.ideappsolutions.com.framework.HttpAuth;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.models.Subscription;

public class MySubscriptionsApi {

    public static void list(boolean expired, ListListener listener) {
        HashMap<String, String> params = new HashMap<>();
        // The flag goes into the query string as the literal text "true" or "false".
        params.put("expired", String.valueOf(expired));
        HttpAuth.get(App.buildApiUrl(Arrays.asList("my-account", "subscriptions"), params), (success, resultJson) -> {
            if (success && resultJson != null) {
                try {
                    JSONArray jsonData = resultJson.getJSONArray("data");
                    // As with the other list calls, the records are in the first element of
                    // "data". An empty "data" array throws and becomes a failure.
                    JSONArray jsonSubscriptions = jsonData.getJSONArray(0);
                    ArrayList<Subscription> subscriptions = new ArrayList<>();
                    for (int i = 0; i < jsonSubscriptions.length(); i++) {
                        JSONObject jsonSubscription = jsonSubscriptions.getJSONObject(i);
                        subscriptions.add(new Subscription(jsonSubscription));
                    }

                    if (listener != null) {
                        listener.onComplete(true, subscriptions);
                    }
                    // This return keeps the failure callback below from also firing.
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
        void onComplete(boolean success, ArrayList<Subscription> subscriptions);
    }
}
