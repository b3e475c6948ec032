/*
 * Blog category with an id and a description, built either from values or from a JSON object.
 */
package lorvivik.ideappsolutions.com.models;

import org.json.JSONObject;

public class BlogCategory {

    public int id;
    public String description;

    public BlogCategory(int id, String description) {
        this.id = id;
        this.description = description;
    }

    /**
     * A missing key gives 0 for id and an empty string for description.
     */
    public BlogCategory(JSONObject obj) {
        this(
                obj.optInt("id"),
                obj.optString("description")
        );
    }
}
