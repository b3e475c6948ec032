/*
 * Fetches bookie lists for two screens. list gets the bookies for one app through Http rather than
 * HttpAuth and orders them by pick count. Ties keep a name order in which names starting with a
 * digit come last. listReviews reads the review cards from bookie-reviews through HttpAuth. Both
 * report through the same ListListener, passing false and null when the request or parsing fails.
 */
package lorvivik.ideappsolutions.com.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import lorvivik.ideappsolutions.com.framework.Http;
import lorvivik.ideappsolutions.com.framework.HttpAuth;
import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.models.Bookie;

public class BookieApi
{
    public static void list(final int appId, final ListListener listener)
    {
        // For appId 7 the path is bookies/7.
        List<String> segments = Arrays.asList("bookies", String.valueOf(appId));
        String url = App.buildApiUrl(segments, null);

        Http.get(url, (bool, returnData) ->
        {
            if (!bool || returnData == null)
            {
                listener.onComplete(false, null);
                return;
            }

            ArrayList<Bookie> bookies;

            try
            {
                JSONArray bookiesJArray = returnData.getJSONArray("data");

                bookies = new ArrayList<>();
                for (int i = 0; i < bookiesJArray.length(); i++)
                {
                    JSONObject jObject = bookiesJArray.getJSONObject(i);
                    Bookie bookie = new Bookie();
                    // id, name and totalPicks are required; a missing field fails the whole list.
                    bookie.id = jObject.getInt("id");
                    bookie.name = jObject.getString("name");
                    bookie.totalPicks = jObject.getInt("totalPicks");
                    bookies.add(bookie);
                }

                //sort available bookies by name, at first
                bookies.sort((Bookie bookie1, Bookie bookie2) -> (bookie1.name.compareTo(bookie2.name)));

                //move bookies whose name starts with a number to the end
                if (!bookies.isEmpty() && !(StringUtils.startsWithNumber(bookies.get(bookies.size() - 1).name)))
                {
                    while (bookies.size() > 1 && (StringUtils.startsWithNumber(bookies.get(0).name)))
                    {
                        bookies.add(bookies.remove(0));
                    }
                }

                //order bookies by "amount of picks"
                bookies.sort((Bookie bookie1, Bookie bookie2) -> bookie2.totalPicks - bookie1.totalPicks);
            }
            catch (Exception ex)
            {
                listener.onComplete(false, null);
                return;
            }
            if (listener != null)
            {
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
     * Builds review cards; every text and colour field is required, and a missing one fails the
     * whole list.
     */
    public static void listReviews(final ListListener listener)
    {
        List<String> segments = Arrays.asList("bookie-reviews");
        String url = App.buildApiUrl(segments, null);

        HttpAuth.get(url, (bool, returnData) ->
        {
            if (!bool || returnData == null)
            {
                listener.onComplete(false, null);
                return;
            }

            ArrayList<Bookie> bookies;

            try
            {
                JSONArray bookiesJArray = returnData.getJSONArray("data");

                bookies = new ArrayList<>();
                for (int i = 0; i < bookiesJArray.length(); i++)
                {
                    JSONObject jObject = bookiesJArray.getJSONObject(i);
                    Bookie bookie = new Bookie();
                    bookie.id = jObject.getInt("id");
                    bookie.name = jObject.getString("name");
                    bookie.reviewUrl = jObject.getString("url");
                    bookie.image = jObject.getString("image");
                    bookie.title = jObject.getString("title");
                    bookie.subtitle = jObject.getString("subtitle");
                    // Ratings are optional and fall back to 0 when absent or not numeric.
                    bookie.rating = jObject.optDouble("rating", 0d);
                    bookie.lorvivikRating = jObject.optDouble("lorvivik_rating", 0d);
                    bookie.bgColor = jObject.getString("review_bg_color");
                    bookie.fgColor = jObject.getString("review_fg_color");
                    bookie.affiliationLink = jObject.getString("affiliationLink");

                    bookies.add(bookie);
                }
            }
            catch (Exception ex)
            {
                listener.onComplete(false, null);
                return;
            }
            if (listener != null)
            {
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
     * Shared by both lookups; bookies is null whenever success is false.
     */
    public interface ListListener
    {
        void onComplete(boolean success, ArrayList<Bookie> bookies);
    }
}
