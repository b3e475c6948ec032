/*
 * Loads the tipster list for one of three filters and turns each JSON entry into a UserData. The
 * filter decides both the query parameter and whether the request is authenticated. Fields are
 * read leniently with defaults, so a missing key gives null, 0 or false instead of failing. The
 * ten pick_status_N keys are decoded into a fixed array of PickStatus. Any exception while parsing
 * discards the whole list and reports failure.
 */
package lorvivik.ideappsolutions.com.api;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import lorvivik.ideappsolutions.com.framework.HttpAuth;
import lorvivik.ideappsolutions.com.framework.JsonUtils;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.models.Pick;
import lorvivik.ideappsolutions.com.models.UserData;

public class TipsterApi {

    public static void list(TipsterType tipsterType, ListListener listener) {
        HashMap<String, String> params = new HashMap<>();
        // Only FOLLOWED turns this on, because following is tied to the signed-in user. FREE and
        // PREMIUM requests go out without auth.
        boolean auth = false;
        switch (tipsterType) {
            case FREE:
                params.put("isPremium", "0");
                break;
            case PREMIUM:
                params.put("isPremium", "1");
                break;
            case FOLLOWED:
                params.put("followed", "1");
                auth = true;
                break;
        }
        // The auth flag is passed explicitly here, unlike the other calls, which use the plain
        // HttpAuth.get.
        HttpAuth.get(App.buildApiUrl("tipsters", params), auth, (success, resultJson) -> {
            ArrayList<UserData> tipsterData = null;
            if (success && resultJson != null) {
                try {
                    JSONObject jsonData = resultJson.getJSONObject("data");
                    JSONArray jsonTipsters = jsonData.getJSONArray("tipsters");
                    tipsterData = new ArrayList<>();
                    for (int i = 0; i < jsonTipsters.length(); i++) {
                        JSONObject jsonTipster = jsonTipsters.getJSONObject(i);
                        UserData data = new UserData();
                        data.uid = jsonTipster.optString("uid", null);
                        data.name = jsonTipster.optString("name", null);
                        data.alias = jsonTipster.optString("alias", null);
                        data.image = jsonTipster.optString("image", null);
                        data.bannerImage = jsonTipster.optString("bannerImage", null);
                        data.totalPicks = jsonTipster.optInt("totalPicks", 0);
                        data.totalProfit = jsonTipster.optDouble("totalProfit", 0);
                        data.winRate = jsonTipster.optDouble("winRate", 0);
                        data.yield = jsonTipster.optDouble("yield", 0);
                        data.score = jsonTipster.optDouble("score", 0);
                        data.sportId = jsonTipster.optInt("sportId", 0);
                        data.sportImage = jsonTipster.optString("sportImage", null);
                        data.sportColor = jsonTipster.optString("sportColor", null);
                        data.sportName = jsonTipster.optString("sportName", null);
                        data.rating = jsonTipster.optDouble("rating", 0);
                        data.isPremium = jsonTipster.optBoolean("isPremium", false);
                        data.tipsterPremiumTypeId = JsonUtils.optInt(jsonTipster, "tipsterPremiumTypeId");
                        data.tipsterPremiumTypeImage = jsonTipster.optString("tipsterPremiumTypeImage", null);
                        // pick_status_1 to pick_status_10 hold status ordinals, which are mapped
                        // back through PickStatus.values(). A missing key defaults to UNKNOWN:
                        // with pick_status_3 absent, pick_status[2] becomes UNKNOWN. An ordinal
                        // outside the enum throws and fails the whole list.
                        Pick.PickStatus[] values = Pick.PickStatus.values();
                        data.pick_status = new Pick.PickStatus[10];
                        for (int p = 0; p < 10; p++) {
                            int pickStatusId = jsonTipster.optInt("pick_status_" + (p + 1), Pick.PickStatus.UNKNOWN.ordinal());
                            data.pick_status[p] = values[pickStatusId];
                        }
                        tipsterData.add(data);
                    }
                } catch (Exception e) {
                    // Any parse error sets the list to null, so the branch below reports failure
                    // instead of a partial list.
                    tipsterData = null;
                }
            }
            if (listener != null) {
                if (tipsterData == null) {
                    listener.onComplete(false, null);
                    return;
                }
                // Exceptions thrown by the listener on the success path are swallowed here and do
                // not reach the caller of this callback.
                try {
                    listener.onComplete(true, tipsterData);
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * FREE and PREMIUM send isPremium as "0" or "1". FOLLOWED sends followed=1 instead and
     * requires an authenticated request.
     */
    public enum TipsterType {
        FREE,
        PREMIUM,
        FOLLOWED
    }

    public interface ListListener {
        void onComplete(boolean success, ArrayList<UserData> tipsters);
    }
}
