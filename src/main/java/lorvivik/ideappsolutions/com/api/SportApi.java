/*
 * Loads the list of sports with an authenticated GET and maps each entry in the first element of
 * "data" into a Sport by hand. It sorts the list by name and passes it to a ListListener. Any
 * transport or parse failure gives false and null. A null listener drops the result.
 */
package lorvivik.ideappsolutions.com.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import lorvivik.ideappsolutions.com.framework.HttpAuth;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.models.Sport;

public class SportApi {

    public static void list(ListListener listener) {
        HttpAuth.get(App.buildApiUrl("sports", null), (success, resultJson) -> {
            if (success && resultJson != null) {
                try {
                    JSONArray jsonData = resultJson.getJSONArray("data");
                    // The sports are in the first element of "data". An empty "data" array throws
                    // and is reported as failure.
                    JSONArray jsonSports = jsonData.getJSONArray(0);
                    ArrayList<Sport> sports = new ArrayList<>();
                    for (int i = 0; i < jsonSports.length(); i++) {
                        JSONObject jsonSport = jsonSports.getJSONObject(i);
                        Sport sport = new Sport();
                        // Strict getters mean one entry missing id, name, image or color fails the
                        // whole list.
                        sport.id = jsonSport.getInt("id");
                        sport.name = jsonSport.getString("name");
                        sport.image = jsonSport.getString("image");
                        sport.color = jsonSport.getString("color");
                        sports.add(sport);
                    }
                    // This sort uses String.compareTo, which is case-sensitive and compares char
                    // codes. So "Tennis" sorts before "basketball", because uppercase letters have
                    // lower codes.
                    sports.sort((o1, o2) -> o1.name.compareTo(o2.name));
                    if (listener != null) {
                        listener.onComplete(true, sports);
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

    public interface ListListener {
        void onComplete(boolean success, ArrayList<Sport> sports);
    }
}
