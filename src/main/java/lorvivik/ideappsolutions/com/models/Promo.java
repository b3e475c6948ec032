/*
 * Represents a promotional discount code and builds it from a JSON object. fromJson reads the
 * required fields with the strict org.json getters, so a missing or mistyped key throws
 * JSONException. Limits and dates are read through JsonUtils helpers, with dates parsed in UTC,
 * and channels are parsed one by one through Channel.fromJson.
 */
package lorvivik.ideappsolutions.com.models;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import lorvivik.ideappsolutions.com.framework.JsonUtils;

public class Promo {
    public int id;
    public String code;
    public boolean isActive;
    public boolean isPublic;
    /**
     * Integer rather than int, so these limits can hold null.
     */
    public Integer maxUses;
    public Integer maxUsesPerUser;
    public Date expirationDate;
    public double discountPercent;
    public boolean isOnlyNewUsers;
    public boolean isLimitChannels;
    public Date createdAt;
    public Date updatedAt;
    public ArrayList<Channel> channels;

    /**
     * Starts with an empty channel list, so channels is non-null even when fromJson is not used.
     */
    public Promo() {
        channels = new ArrayList<>();
    }

    public static Promo fromJson(JSONObject object) throws JSONException {
        Promo promo = new Promo();

        promo.id = object.getInt("id");
        promo.code = object.getString("code");
        promo.isActive = object.getBoolean("is_active");
        promo.isPublic = object.getBoolean("is_public");

        promo.maxUses = JsonUtils.optInt(object, "max_uses");
        promo.maxUsesPerUser = JsonUtils.optInt(object, "max_uses_per_user");

        promo.expirationDate = JsonUtils.optDateUTC(object, "expiration_date", "UTC");
        promo.discountPercent = object.getDouble("discount_percent");

        promo.isOnlyNewUsers = object.getBoolean("is_only_new_users");
        promo.isLimitChannels = object.getBoolean("is_limit_channels");

        promo.createdAt = JsonUtils.optDateUTC(object, "created_at", "UTC");
        promo.updatedAt = JsonUtils.optDateUTC(object, "updated_at", "UTC");

        // A fresh list is built even when the key is absent, which leaves an empty list rather
        // than null. If "channels" exists but is not an array, getJSONArray throws.
        promo.channels = new ArrayList<>();
        if (object.has("channels")) {
            for (int i = 0; i < object.getJSONArray("channels").length(); i++) {
                Channel channel = Channel.fromJson(object.getJSONArray("channels").getJSONObject(i));
                promo.channels.add(channel);
            }
        }

        return promo;
    }
}
