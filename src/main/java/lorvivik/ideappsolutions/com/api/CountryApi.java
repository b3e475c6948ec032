/*
 * Loads the country list from the countries endpoint, turning each "data" entry into a Country
 * with an integer id and a name. Failure of the request or of parsing reports false with a null
 * list.
 */
package lorvivik.ideappsolutions.com.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import lorvivik.ideappsolutions.com.framework.HttpAuth;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.models.Country;

public class CountryApi
{
    public static void index(final IndexListener listener)
    {
        String url = App.buildApiUrl("countries", null);
        HttpAuth.get(url, (bool, returnData) ->
        {
            if (!bool || returnData == null)
            {
                if (listener != null)
                {
                    listener.onComplete(false, null);
                }
                return;
            }

            try
            {
                // A missing id or name in any entry fails the whole list.
                JSONArray jarray = returnData.getJSONArray("data");
                ArrayList<Country> countries = new ArrayList<>();
                for (int i = 0; i < jarray.length(); i++)
                {
                    JSONObject jObject = jarray.getJSONObject(i);
                    Country country = new Country();
                    country.id = jObject.getInt("id");
                    country.name = jObject.getString("name");
                    countries.add(country);
                }
                // The success callback runs inside the try, so an exception it throws reaches the
                // catch below, which then calls the listener again with false.
                if (listener != null)
                {
                    listener.onComplete(true, countries);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                if (listener != null)
                {
                    listener.onComplete(false, null);
                }
            }
        });
    }

    /**
     * countries is null whenever success is false.
     */
    public interface IndexListener
    {
        void onComplete(boolean success, ArrayList<Country> countries);
    }
}
