/*
 * Loads the premium plan options for the signed-in account and sends a downgrade request, both
 * over authenticated HTTP. index turns the JSON body into an IndexResult that holds the list of
 * premium types plus one separate example type. downgradeToFree passes on only the transport
 * success flag. A null listener on either call means the outcome is dropped.
 */
package lorvivik.ideappsolutions.com.api;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;

import lorvivik.ideappsolutions.com.framework.HttpAuth;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.models.TipsterPremiumType;

public class GoPremiumFragmentApi {

    public static void index(IndexListener listener) {
        // The request goes to my-account/go-premium with no query parameters. Any parse error is
        // caught and turns into one failure callback with a null result: a missing
        // "tipsterPremiumTypes" array, a bad element, or a missing "tipsterPremiumTypeExample".
        HttpAuth.get(App.buildApiUrl(Arrays.asList("my-account", "go-premium"), null), (success, resultJson) -> {
            if (success && resultJson != null) {
                try {
                    IndexResult result = new IndexResult();
                    result.tipsterPremiumTypes = new ArrayList<>();
                    JSONArray jsonTipsterPremiumTypes = resultJson.getJSONArray("tipsterPremiumTypes");
                    for (int i = 0; i < jsonTipsterPremiumTypes.length(); i++) {
                        TipsterPremiumType tipsterPremiumType = TipsterPremiumType.fromJson(jsonTipsterPremiumTypes.getJSONObject(i));
                        result.tipsterPremiumTypes.add(tipsterPremiumType);
                    }
                    result.tipsterPremiumTypeExample = TipsterPremiumType.fromJson(resultJson.getJSONObject("tipsterPremiumTypeExample"));

                    if (listener != null) {
                        listener.onComplete(true, result);
                    }
                    // This return stops the failure callback below from also firing after a
                    // successful parse.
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

    public static void downgradeToFree(CompletionListener listener) {
        // The POST carries no body parameters and the response body is ignored, so the listener
        // always gets null as its second argument.
        HttpAuth.post(App.buildApiUrl(Arrays.asList("my-account", "go-premium", "downgrade-to-free"), null), null, (success, resultJson) -> {
            if (listener != null) {
                listener.onComplete(success, null);
            }
        });
    }

    public interface IndexListener {
        void onComplete(boolean success, IndexResult result);
    }

    /**
     * The example type is kept apart from the list and is filled from its own key,
     * "tipsterPremiumTypeExample".
     */
    public static class IndexResult {
        public ArrayList<TipsterPremiumType> tipsterPremiumTypes;
        public TipsterPremiumType tipsterPremiumTypeExample;
    }
}
