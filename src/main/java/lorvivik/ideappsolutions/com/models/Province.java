/*
 * Holds a province id and name. toString returns only the name.
 */
package lorvivik.ideappsolutions.com.models;

public class Province {
    public int id;
    public String name;

    @Override
    public String toString() {
        return name;
    }
}
