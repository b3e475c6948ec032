/*
 * Fetches a time value from apps/time with an authenticated GET and passes the long found in
 * "data" to an IndexListener. Failure is reported as false with a null value.
 */
package lorvivik.ideappsolutions.com.api;

import java.util.Arrays;

import lorvivik.ideappsolutions.com.framework.HttpAuth;
import lorvivik.ideappsolutions.com.infrastructure.App;

public class TimeApi {

    public static void index(IndexListener listener) {
        HttpAuth.get(App.buildApiUrl(Arrays.asList("apps", "time"), null), (success, resultJson) -> {
            if (success && resultJson != null) {
                try {
                    // getLong throws when "data" is missing or not numeric, which leads to the
                    // failure callback. The boxed Long in IndexListener lets that callback pass
                    // null.
                    long timeMillis = resultJson.getLong("data");
                    if (listener != null) {
                        listener.onComplete(true, timeMillis);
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

    public interface IndexListener {
        void onComplete(boolean success, Long timeMillis);
    }
}
