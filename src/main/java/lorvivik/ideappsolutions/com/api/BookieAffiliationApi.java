/*
 * Fetches bookie affiliation links and indexes them by bookie id. Each entry of the response's
 * "data" array becomes a Bookie with name, image and affiliation link, stored in a map under its
 * "bookie_id". One malformed entry fails the whole call, and the listener then gets false and
 * null.
 */
package lorvivik.ideappsolutions.com.api;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import lorvivik.ideappsolutions.com.framework.HttpAuth;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.models.Bookie;

public class BookieAffiliationApi
{
    public static void getLinks(final LinksListener listener)
    {
        List<String> segments = Arrays.asList("bookie-affiliation-links");

        String url = App.buildApiUrl(segments, null);

        HttpAuth.get(url, (bool, returnData) ->
        {
            if (!bool || returnData == null)
            {
                listener.onComplete(false, null);
                return;
            }

            Map<Integer, Bookie> bookies;

            try
            {
                JSONArray bookiesJArray = returnData.getJSONArray("data");

                bookies = new HashMap<>();
                for (int i = 0; i < bookiesJArray.length(); i++)
                {
                    // getJSONObject, getInt and getString throw on a missing or mistyped field,
                    // which sends control to the catch and discards every entry parsed so far.
                    JSONObject jObject = bookiesJArray.getJSONObject(i);

                    int bookieId = jObject.getInt("bookie_id");

                    Bookie bookie = new Bookie();
                    bookie.id = bookieId;
                    bookie.name = jObject.getString("bookie_name");
                    bookie.image = jObject.getString("bookie_image");
                    bookie.affiliationLink  =jObject.getString("url");

                    // Entries that repeat a bookie_id overwrite each other, so the last one in the
                    // array wins.
                    bookies.put(bookieId, bookie);
                }
            }
            catch (Exception ex)
            {
                listener.onComplete(false, null);
                return;
            }
            if (listener != null)
            {
                // Exceptions from the listener are dropped and do not reach the HTTP callback.
                try
                {
                    listener.onComplete(true, bookies);
                }
                catch (Exception ex)
                {
                }
            }
        });
    }

    /**
     * On success the map is keyed by bookie id; on failure it is null.
     */
    public interface LinksListener
    {
        void onComplete(boolean success, Map<Integer, Bookie> bookies);
    }
}
