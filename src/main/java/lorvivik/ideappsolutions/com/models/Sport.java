/*
 * Plain data holder for a sport's id, name, image and color.
 */
package lorvivik.ideappsolutions.com.models;

public class Sport {
    public int id;
    public String name;
    public String image;
    public String color;
}
