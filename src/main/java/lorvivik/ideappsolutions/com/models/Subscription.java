/*
 * Holds one subscription or invoice entry, read leniently from a JSON object. Most fields fall
 * back to the org.json defaults (0, empty string, false) when missing, and dates are parsed in the
 * app's timezone.
 */
package lorvivik.ideappsolutions.com.models;

import java.util.Date;

import org.json.JSONObject;

import lorvivik.ideappsolutions.com.framework.Fecha;
import lorvivik.ideappsolutions.com.framework.JsonUtils;
import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.infrastructure.App;

public class Subscription {
    /**
     * Matched to the JSON "type" integer by position: 0 is UNKNOWN, 1 is SUBSCRIPTION and 2 is
     * INVOICE.
     */
    public enum Type {
        UNKNOWN,
        SUBSCRIPTION,
        INVOICE,
    }

    public Type type;
    public int id;
    public String tipsterAlias;
    public int channelId;
    public String channelName;
    public String channelImage;
    public boolean isPremium;
    public boolean isOfficial;
    public Date startDate;
    public Date endDate;

    public Subscription(JSONObject object) {
        Integer type = JsonUtils.optInt(object, "type");
        if (type != null) {
            // Indexes by ordinal, so an integer outside 0 to 2 throws
            // ArrayIndexOutOfBoundsException. When the key yields null, type stays null rather
            // than UNKNOWN.
            this.type = Type.values()[type];
        }
        this.id = object.optInt("id");
        this.tipsterAlias = object.optString("tipsterAlias");
        this.channelId = object.optInt("channelId");
        this.channelName = object.optString("channelName");
        this.channelImage = object.optString("channelImage");
        this.isPremium = object.optBoolean("isPremium");
        this.isOfficial = object.optBoolean("isOfficial");
        String timezoneId = App.getTimezoneId();
        this.startDate = Fecha.parseDateTimeISOString(object.optString("startDate"), timezoneId);
        String endDateString = object.optString("endDate");
        // endDate stays null when the API string counts as empty, while startDate is passed to the
        // parser unconditionally.
        if (!StringUtils.isNullOrEmptyApi(endDateString)) {
            this.endDate = Fecha.parseDateTimeISOString(endDateString, timezoneId);
        } else {
            this.endDate = null;
        }
    }
}
