/*
 * Sends pick operations to the backend and loads the user's picks. create, correct and reportError
 * each build a string map and send it with POST or PUT. Each then merges the body's "success" and
 * "errorMessage" into the outcome and delivers it on the UI thread through
 * App.runOnCompleteOnUiThread. list picks either pending picks or a date range, parses a keyed
 * JSON object into Pick objects sorted newest first, and answers through App.runOnUiThread.
 */
package lorvivik.ideappsolutions.com.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

import lorvivik.ideappsolutions.com.framework.HttpAuth;
import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.models.Pick;
import lorvivik.ideappsolutions.com.models.Pick2;

public class PickApi {

    public static void create(Pick2 pick, CompletionListener listener) {
        // Unlike reportError, this URL comes from App.buildUrl with false, under the
        // control/apps/crud/standard/picks path.
        String url = App.buildUrl(false,
                Arrays.asList("control", "apps", "crud", "standard", "picks"),
                null);
        HashMap<String, String> stringParams = new HashMap<>();
        // Numeric and id fields are turned into text with String.valueOf. The competition, event
        // and pick text fields are put in as given.
        stringParams.put("service", String.valueOf(pick.service));
        stringParams.put("sport", String.valueOf(pick.sport));
        stringParams.put("type", String.valueOf(pick.type));
        stringParams.put("time", String.valueOf(pick.time));
        stringParams.put("competition", pick.competition);
        stringParams.put("event", pick.event);
        stringParams.put("pick", pick.pick);
        stringParams.put("odds", String.valueOf(pick.odds));
        stringParams.put("stake", String.valueOf(pick.stake));
        stringParams.put("bookie", String.valueOf(pick.bookie));
        // date, argument and image are optional. A null or empty value leaves the key out entirely
        // instead of sending an empty field.
        if (!StringUtils.isNullOrEmpty(pick.date))
            stringParams.put("date", pick.date);
        if (!StringUtils.isNullOrEmpty(pick.argument))
            stringParams.put("argument", pick.argument);
        if (!StringUtils.isNullOrEmpty(pick.image))
            stringParams.put("image", pick.image);
        HttpAuth.post(url, stringParams, (success, resultJson) -> {
            if (listener != null) {
                String errorMessage = null;
                if (resultJson != null) {
                    errorMessage = resultJson.optString("errorMessage");
                    // The same merge rule holds in every write call here. A "success" in the body
                    // overrides the transport flag, and a missing "errorMessage" becomes an empty
                    // string, not null.
                    success = resultJson.optBoolean("success", success);
                }
                App.runOnCompleteOnUiThread(success, errorMessage, listener);
            }
        });
    }

    public static void correct(int pickId, Pick.PickStatus newStatus, Float newOdds, Integer recalculatedOddsType, CompletionListener listener) {
        String url = App.buildUrl(false, Arrays.asList("control", "picks", String.valueOf(pickId)), null);
        HashMap<String, String> stringParams = new HashMap<>();
        // The status is sent as its enum ordinal, so reordering the Pick.PickStatus constants
        // changes what the server receives.
        stringParams.put("state", String.valueOf(newStatus.ordinal()));
        // Odds are sent only together with their recalculation type. If either is null, neither
        // key is sent and only the state changes.
        if (newOdds != null && recalculatedOddsType != null) {
            stringParams.put("odds", String.valueOf(newOdds));
            stringParams.put("recalculatedOddsType", String.valueOf(recalculatedOddsType));
        }
        HttpAuth.put(url, stringParams, (success, resultJson) -> {
            if (listener != null) {
                String errorMessage = null;
                if (resultJson != null) {
                    errorMessage = resultJson.optString("errorMessage");
                    success = resultJson.optBoolean("success", success);
                }
                App.runOnCompleteOnUiThread(success, errorMessage, listener);
            }
        });
    }

    public static void reportError(int pickId, String errorText, CompletionListener listener) {
        // For example, pick 42 posts its report text to apps/picks/42/reports.
        String url = App.buildApiUrl(Arrays.asList("apps", "picks", String.valueOf(pickId), "reports"), null);
        HashMap<String, String> stringParams = new HashMap<>();
        stringParams.put("text", errorText);
        HttpAuth.post(url, stringParams, (success, resultJson) -> {
            if (listener != null) {
                String errorMessage = null;
                if (resultJson != null) {
                    errorMessage = resultJson.optString("errorMessage");
                    success = resultJson.optBoolean("success", success);
                }
                App.runOnCompleteOnUiThread(success, errorMessage, listener);
            }
        });
    }

    public static void list(Integer fromDate, Integer toDate, boolean pending, ListListener listener) {
        // With no listener there is nobody to receive the result, so no request is made at all.
        if (listener == null) {
            return;
        }
        String url = null;
        // pending takes priority over the date range. Without pending, both dates are needed: 100
        // and 200 give the segment "100-200". With either date missing, url stays null.
        if (pending) {
            url = App.buildUrl(true, Arrays.asList("v2", "my-pending-picks"), null);
        } else if (fromDate != null && toDate != null) {
            url = App.buildUrl(true, Arrays.asList("v2", "my-picks", String.format("%d-%d", fromDate, toDate)), null);
        }
        // A null url ends in an immediate failure callback on the UI thread, with no network call.
        if (StringUtils.isNullOrEmptyApi(url)) {
            App.runOnUiThread(() -> listener.onComplete(false, null));
            return;
        }
        HttpAuth.get(url, (success, resultJson) -> {
            if (success && resultJson != null) {
                try {
                    // A body with "success" false falls through to the failure call below.
                    success = resultJson.getBoolean("success");
                    if (success) {
                        ArrayList<Pick> picks = new ArrayList<>();
                        JSONObject jsonPicks = resultJson.getJSONObject("data");
                        // "data" is a JSON object whose values are the picks, not an array. Each
                        // key's value is parsed, then the list is re-sorted. names() is null for
                        // an empty object, so empty data throws and is reported as failure.
                        for (int i = 0; i < jsonPicks.names().length(); i++) {
                            JSONObject jsonPick = jsonPicks.getJSONObject(jsonPicks.names().getString(i));
                            picks.add(new Pick(jsonPick));
                        }
                        // This sorts by date in descending order, so a pick dated 500 comes before
                        // one dated 300.
                        picks.sort((o1, o2) -> Long.valueOf(o2.date).compareTo(Long.valueOf(o1.date)));
                        App.runOnUiThread(() -> listener.onComplete(true, picks));
                        return;
                    }
                } catch (Exception e) {
                    success = false;
                }
            }
            // This line is reached on transport failure, a null body, a body whose "success" is
            // false, or any parse exception.
            App.runOnUiThread(() -> listener.onComplete(false, null));
        });
    }

    public interface ListListener {
        void onComplete(boolean success, ArrayList<Pick> picks);
    }
}
