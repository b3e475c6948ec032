/*
 * Reports app lifecycle events to the backend in two linked steps. storeAppResumedEvent posts
 * device details and a timestamp, then keeps the event id from the response in the static
 * lastResumedEventId. storeAppPausedEvent builds its URL from that id, so it needs a resume whose
 * response has already arrived; otherwise it reports failure and sends nothing. In both callbacks
 * a "success" flag in the response body overrides the transport result.
 */
package lorvivik.ideappsolutions.com.api;

import android.os.Build;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lorvivik.ideappsolutions.com.framework.Fecha;
import lorvivik.ideappsolutions.com.framework.HttpAuth;
import lorvivik.ideappsolutions.com.infrastructure.App;

public class AppEventsApi
{
    /**
     * Id of the latest resume event as returned by the server. Zero means no event is known: none
     * was sent, its response has not arrived, or a terminating pause cleared it.
     */
    public static int lastResumedEventId;

    public static void storeAppResumedEvent(final CompletionListener listener)
    {
        List<String> segments = Arrays.asList("apps", "app-events", "resumed");
        String url = App.buildApiUrl(segments, null);

        HashMap<String, String> params = new HashMap<>();
        params.put("device_type", "android");
        params.put("app_version", "105 (3.0.64)");
        params.put("os_version", "Nivel de API " + String.valueOf(Build.VERSION.SDK_INT));
        params.put("model", Build.MODEL);
        params.put("manufacturer", Build.MANUFACTURER);
        params.put("is_rooted", App.isRooted ? "1" : "0");
        params.put("resumed_date", String.valueOf(Fecha.systemTimeMillis()));

        // Cleared before posting, so a pause sent while this request is in flight finds zero and
        // is skipped instead of being attached to the previous resume.
        lastResumedEventId = 0; // reset

        HttpAuth.post(url, params, (bool, returnData) ->
        {
            // With no response body the id stays zero and the listener is not called.
            if (returnData == null)
            {
                return;
            }
            // the local id for this "resumed" event
            lastResumedEventId = returnData.optInt("id");

            if (listener != null)
            {
                String errorMessage = null;
                boolean success = bool;
                if (returnData != null)
                {
                    errorMessage = returnData.optString("errorMessage");
                    // The body's "success" value wins when present; otherwise the HTTP outcome in
                    // bool is kept.
                    success = returnData.optBoolean("success", success);
                }
                listener.onComplete(success, errorMessage);
            }
        });
    }

    /**
     * fromTerminate is unboxed, so it must not be null. True closes the resume event, and only
     * then is the stored id cleared.
     */
    public static void storeAppPausedEvent(final Boolean fromTerminate, final CompletionListener listener)
    {
        // if we have a pause without resume, bail out silently
        int resumedEventId = AppEventsApi.lastResumedEventId;
        if (resumedEventId == 0)
        {
            if (listener != null)
            {
                listener.onComplete(false, null);
            }
            return;
        }
        // For a stored id of 42 the path is apps/app-events/42/paused.
        List<String> segments = Arrays.asList("apps", "app-events", String.valueOf(resumedEventId), "paused");
        String url = App.buildApiUrl(segments, null);

        // only reset the last resumed id if fromTerminate is set
        if (fromTerminate)
        {
            // A non-terminating pause keeps the id, so a later pause without a new resume posts
            // against the same event again.
            AppEventsApi.lastResumedEventId = 0;
        }

        HashMap<String, String> params = new HashMap<>();
        // "1" only for a terminating pause; ordinary pauses send "0" against the same event.
        params.put("is_paused", fromTerminate ? "1" : "0");
        params.put("paused_date", String.valueOf(Fecha.systemTimeMillis()));

        HttpAuth.post(url, params, (bool, returnData) ->
        {
            if (listener != null)
            {
                String errorMessage = null;
                boolean success = bool;
                if (returnData != null)
                {
                    errorMessage = returnData.optString("errorMessage");
                    success = returnData.optBoolean("success", success);
                }
                listener.onComplete(success, errorMessage);
            }
        });
    }

}
