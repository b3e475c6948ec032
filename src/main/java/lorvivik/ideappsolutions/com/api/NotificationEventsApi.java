/*
 * Records that a notification was clicked. It posts the channel id, the text, the receive time and
 * the current time as click time to apps/notification-events. It then passes the server's verdict
 * and any error text to a CompletionListener, if one was given.
 */
package lorvivik.ideappsolutions.com.api;

import java.util.Arrays;
import java.util.HashMap;

import lorvivik.ideappsolutions.com.framework.Fecha;
import lorvivik.ideappsolutions.com.framework.HttpAuth;
import lorvivik.ideappsolutions.com.infrastructure.App;

public class NotificationEventsApi {

    public static void storeNotificationClickedEvent(String channelUid, String textContent, long receivedDate, CompletionListener listener) {
        String url = App.buildApiUrl(Arrays.asList("apps", "notification-events"), null);
        HashMap<String, String> stringParams = new HashMap<>();
        stringParams.put("channel_uid", channelUid);
        stringParams.put("text_content", textContent);
        stringParams.put("received_date", String.valueOf(receivedDate));
        // Both times are sent as decimal strings of long values. The click time is read at the
        // moment this method runs.
        stringParams.put("clicked_date", String.valueOf(Fecha.systemTimeMillis()));
        HttpAuth.post(url, stringParams, (success, resultJson) -> {
            if (listener != null) {
                String errorMessage = null;
                if (resultJson != null) {
                    // A JSON body overrides the transport flag: its "success" field wins when
                    // present, otherwise the transport result stays. If "errorMessage" is absent,
                    // optString gives an empty string rather than null.
                    errorMessage = resultJson.optString("errorMessage");
                    success = resultJson.optBoolean("success", success);
                }
                listener.onComplete(success, errorMessage);
            }
        });
    }
}
