/*
 * Country with an id and a name; its text form is the name alone.
 */
package lorvivik.ideappsolutions.com.models;

public class Country {

    public static final int SPAIN_COUNTRY_ID = 67;

    public int id;
    public String name;

    @Override
    public String toString() {
        return name;
    }
}
