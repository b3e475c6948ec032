/*
 * Looks up the translated argument text of one pick through the authenticated
 * apps/pick-translations/{pickId} endpoint and reports it to a listener when the response arrives.
 */
package lorvivik.ideappsolutions.com.api;

import java.util.Arrays;

import org.json.JSONObject;

import lorvivik.ideappsolutions.com.framework.HttpAuth;
import lorvivik.ideappsolutions.com.infrastructure.App;

public class TranslationApi {

    public interface TranslationListener{
        void onComplete(boolean success, String value);
    }

    public static void getPickTranslation(int pickId, TranslationListener listener) {
        String url = App.buildApiUrl(Arrays.asList("apps", "pick-translations", String.valueOf(pickId)), null);
        HttpAuth.get(url, (success, response) -> {
            if (success && response != null) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    // optString yields an empty string when argument is missing, so success can
                    // arrive with "" rather than null; a missing data object throws instead and is
                    // reported as failure.
                    String pickText = data.optString("argument");

                    if (listener != null) {
                        listener.onComplete(true, pickText);
                    }
                    // Returning here stops the failure callback below from also firing.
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
