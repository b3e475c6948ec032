/*
 * Plain holder for a language's id, name, locale, image URL and active flag.
 */
package lorvivik.ideappsolutions.com.models;

public class Language {

    public int id;
    public String name;
    public String locale;
    public String image_url;
    public boolean is_active;

}
