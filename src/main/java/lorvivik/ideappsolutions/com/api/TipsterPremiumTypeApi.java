/*
 * Fetches the tipster premium types from the authenticated tipster-premium-types endpoint and
 * hands the list to a listener, building each entry from one element of the body's data array with
 * TipsterPremiumType.fromJson.
 */
package lorvivik.ideappsolutions.com.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import lorvivik.ideappsolutions.com.framework.HttpAuth;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.models.TipsterPremiumType;

public class TipsterPremiumTypeApi {
    public interface ListListener {
        void onComplete(boolean success, ArrayList<TipsterPremiumType> types);
    }

    public static void index(ListListener listener) {
        String url = App.buildApiUrl("tipster-premium-types", null);
        HttpAuth.get(url, (success, response) -> {
            // A failed request, a null body, a missing data array or any exception thrown by
            // fromJson all fall through to the single failure callback below; the return after the
            // success callback keeps the listener from being called twice.
            if (success && response != null) {
                try {
                    JSONArray data = response.getJSONArray("data");
                    ArrayList<TipsterPremiumType> types = new ArrayList<>();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject item = data.getJSONObject(i);
                        types.add(TipsterPremiumType.fromJson(item));
                    }

                    if (listener != null) {
                        listener.onComplete(true, types);
                    }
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
}
