/*
 * Loads the selectable time zones from the datetimezones endpoint. Each "data" entry becomes a
 * DateTimeZone with a string id and a description. Failure of the request or of parsing reports
 * false with a null list.
 */
package lorvivik.ideappsolutions.com.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import lorvivik.ideappsolutions.com.framework.HttpAuth;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.models.DateTimeZone;

public class DateTimeZoneApi
{
    public static void index(final IndexListener listener)
    {
        String url = App.buildApiUrl("datetimezones", null);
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
                JSONArray jarray = returnData.getJSONArray("data");
                ArrayList<DateTimeZone> dateTimeZones = new ArrayList<>();
                for (int i = 0; i < jarray.length(); i++)
                {
                    JSONObject jObject = jarray.getJSONObject(i);
                    DateTimeZone dateTimeZone = new DateTimeZone();
                    // The id is read as a string, unlike the integer ids of countries; getString
                    // throws when it is missing.
                    dateTimeZone.id = jObject.getString("id");
                    dateTimeZone.description = jObject.getString("description");
                    dateTimeZones.add(dateTimeZone);
                }
                // The success callback runs inside the try, so an exception it throws reaches the
                // catch below, which then calls the listener again with false.
                if (listener != null)
                {
                    listener.onComplete(true, dateTimeZones);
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
     * dateTimeZones is null whenever success is false.
     */
    public interface IndexListener
    {
        void onComplete(boolean success, ArrayList<DateTimeZone> dateTimeZones);
    }
}
