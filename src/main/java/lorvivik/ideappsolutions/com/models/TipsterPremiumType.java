/*
 * Describes a premium tier for tipsters, built from JSON by fromJson. id, description, image,
 * imageSquare and order are required, and a missing one throws JSONException. promotionYield and
 * picks default to 0 through JsonUtils.
 */
package lorvivik.ideappsolutions.com.models;

import org.json.JSONException;
import org.json.JSONObject;

import lorvivik.ideappsolutions.com.framework.JsonUtils;

public class TipsterPremiumType {
    public int id;
    public String description;
    public String image;
    public String imageSquare;
    public int order;
    public double promotionYield;
    public int picks;

    public static TipsterPremiumType fromJson(JSONObject object) throws JSONException {
        TipsterPremiumType tipsterPremiumType = new TipsterPremiumType();
        tipsterPremiumType.id = object.getInt("id");
        tipsterPremiumType.description = object.getString("description");
        tipsterPremiumType.image = object.getString("image");
        tipsterPremiumType.imageSquare = object.getString("imageSquare");
        tipsterPremiumType.promotionYield = JsonUtils.optDouble(object, "promotionYield", 0.0);
        tipsterPremiumType.picks = JsonUtils.optInt(object, "picks", 0);
        // Read last, so a missing "order" throws only after the other fields are filled, and the
        // partly built object is discarded.
        tipsterPremiumType.order = object.getInt("order");
        return tipsterPremiumType;
    }
}
