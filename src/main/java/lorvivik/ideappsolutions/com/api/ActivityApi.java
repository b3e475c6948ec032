/*
 * Talks to the server's activity endpoints. list fetches one page of the feed with an
 * authenticated GET and turns each JSON entry into an Activity, with a UserData tipster and, for
 * picks, a Pick. storePost sends a new post with an authenticated POST. Both methods build their
 * URL with App.buildApiUrl and pass the request to HttpAuth, which adds the user's token. Results
 * reach the caller only through the listener each method receives.
 */
package lorvivik.ideappsolutions.com.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lorvivik.ideappsolutions.com.framework.Http;
import lorvivik.ideappsolutions.com.framework.Numero;
import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.models.Activity;
import lorvivik.ideappsolutions.com.models.Pick;
import lorvivik.ideappsolutions.com.models.UserData;

public class ActivityApi {
    /**
     * Receives success and, when success is true, the parsed page; every failure path in list
     * passes a null result.
     */
    public interface ListListener {
        void onComplete(boolean success, ActivityListResult result);
    }

    /**
     * The page size is fixed at 50. offset is sent unchanged as the number of items the server
     * should skip, and callers pass the count of items they already hold.
     */
    public static void list(int offset, ListListener listener) {
        final int limit = 50;

        Map<String, String> parameters = new HashMap<>();
        parameters.put("limit", String.valueOf(limit));
        parameters.put("offset", String.valueOf(offset));

        String url = App.buildApiUrl(Arrays.asList("activity"), parameters);

        // The true flag makes HttpAuth attach the Firebase token. Without a token the callback
        // gets success false, and the listener is told of the failure below.
        HttpAuth.get(url, true, new Http.HttpListener() {
            @Override
            public void onCompleted(boolean success, JSONObject response) {
                if (success) {
                    try {
                        ActivityListResult res = new ActivityListResult();
                        JSONObject data = response.getJSONObject("data");
                        // The total arrives as a string, hence the parse. count is the server's
                        // total, not the size of this page.
                        res.count = Integer.parseInt(data.getString("totalActivity"));
                        res.activities = new ArrayList<>();

                        JSONArray activitiesJson = data.getJSONArray("activity");
                        for (int i = 0; i < activitiesJson.length(); i++) {
                            Activity activity = new Activity();
                            JSONObject activityJson = activitiesJson.getJSONObject(i);

                            // type holds an Activity.ActivityType ordinal as an int, and UNKNOWN's
                            // ordinal is passed as the fallback for Numero.parseInt.
                            activity.type = Numero.parseInt(activityJson.optString("type", null), Activity.ActivityType.UNKNOWN.ordinal());
                            activity.title = activityJson.optString("title", null);
                            activity.description = activityJson.optString("description", null);

                            String dateString = activityJson.optString("createdDate", null);
                            activity.date = Long.parseLong(dateString);

                            activity.image = activityJson.optString("image", null);

                            // Each kept activity gets a UserData built from the flat tipster
                            // fields of the same JSON object.
                            UserData tipster = new UserData();
                            tipster.name = activityJson.optString("tipsterName", null);
                            tipster.alias = activityJson.optString("tipsterAlias", null);
                            tipster.image = activityJson.optString("tipsterImage", null);

                            // Pick activities carry the pick's fields inline in the same object.
                            // They are copied into a Pick that shares this tipster and the
                            // activity's date.
                            if (activity.getActivityTypeEnum() == Activity.ActivityType.PICK) {
                                tipster.sportId = Numero.parseInt(activityJson.optString("tipsterSportId", null), 0);
                                // When the sport id comes back as 0, no Pick is built, and the
                                // check below drops the activity.
                                if (tipster.sportId != 0) {
                                    tipster.sportColor = activityJson.optString("tipsterSportColor", null);
                                    tipster.sportImage = activityJson.optString("tipsterSportImage", null);

                                    Pick pick = new Pick();
                                    pick.tipster = tipster;
                                    pick.date = activity.date;
                                    pick.argument = activityJson.optString("argument", null);
                                    pick.bookie = activityJson.optString("bookie", null);
                                    pick.competition = activityJson.optString("competition", null);
                                    pick.event = activityJson.optString("event", null);

                                    String eventDateString = activityJson.optString("eventDate", null);
                                    pick.eventDate = Long.parseLong(eventDateString);

                                    pick.odds = activityJson.optString("odds", null);
                                    pick.pick = activityJson.optString("pick", null);
                                    pick.stake = activityJson.optString("stake", null);
                                    pick.image = activityJson.optString("pickImage", null);
                                    pick.status = Numero.parseInt(activityJson.optString("state", null));
                                    pick.profit = activityJson.optString("profit", null);

                                    activity.pick = pick;
                                }

                                // A pick activity without a Pick is skipped, so the page can hold
                                // fewer items than the server sent. Other types never reach this
                                // check.
                                if (activity.pick == null) {
                                    continue;
                                }
                            }

                            activity.tipster = tipster;
                            res.activities.add(activity);
                        }

                        // The return keeps the failure callback below from also firing after a
                        // success.
                        listener.onComplete(true, res);
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                listener.onComplete(false, null);
            }
        });
    }

    public interface StorePostListener {
        void onComplete(boolean success);
    }

    /**
     * Sends title and description, and adds imageUrl only when the post has a non-empty image.
     */
    public static void storePost(Activity post, StorePostListener listener) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("title", post.title);
        parameters.put("description", post.description);
        if (!StringUtils.isNullOrEmpty(post.image)) {
            parameters.put("imageUrl", post.image);
        }

        String url = App.buildApiUrl(Arrays.asList("activity", "post"), null);

        HttpAuth.post(url, parameters, new Http.HttpListener() {
            @Override
            public void onCompleted(boolean success, JSONObject response) {
                // Reports true only when the request succeeded and the body's success field is
                // true. A missing or non-boolean field leaves the result false.
                Boolean res = false;
                if (success) {
                    try {
                        res = response.getBoolean("success");
                    } catch (JSONException e) {
                    }
                }

                listener.onComplete(res);
            }
        });
    }
}
