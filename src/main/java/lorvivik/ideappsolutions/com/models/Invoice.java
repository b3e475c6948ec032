/*
 * Invoice built from a JSON object, with its date parsed from an ISO date string.
 */
package lorvivik.ideappsolutions.com.models;

import java.util.Date;

import org.json.JSONObject;

import lorvivik.ideappsolutions.com.framework.Fecha;

public class Invoice {
    public int id;
    public String documentNumber;
    public Date date;
    public String channelName;
    public double total;
    public String downloadUrl;
    public Invoice(JSONObject o) {
        id = o.optInt("id");
        documentNumber = o.optString("documentNumber");
        // Stays null when the date string cannot be parsed.
        date = Fecha.parseDateISOString(o.optString("date"));
        channelName = o.optString("channelName");
        // A missing total reads as NaN, the org.json default for optDouble.
        total = o.optDouble("total");
        downloadUrl = o.optString("downloadUrl");
    }
}
