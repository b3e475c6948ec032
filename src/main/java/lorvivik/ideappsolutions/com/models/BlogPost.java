/*
 * Builds a blog post from a JSON object and turns its ISO date string into milliseconds using the
 * app's timezone.
 */
package lorvivik.ideappsolutions.com.models;

import java.util.Date;

import org.json.JSONObject;

import lorvivik.ideappsolutions.com.framework.Fecha;
import lorvivik.ideappsolutions.com.infrastructure.App;

public class BlogPost {

    public int id;
    public String image;
    public String title;
    public String url;
    public long date;
    public int blogCategoryId;

    public BlogPost(JSONObject obj) {
        id = obj.optInt("id");
        image = obj.optString("image");
        title = obj.optString("title");
        url = obj.optString("url");
        // When parsing returns null, date stays 0; missing numeric keys likewise read as 0.
        Date d = Fecha.parseDateTimeISOString(obj.optString("date"), App.getTimezoneId());
        if (d != null)
            date = Fecha.toMilliseconds(d);
        blogCategoryId = obj.optInt("blogCategoryId");
    }
}
