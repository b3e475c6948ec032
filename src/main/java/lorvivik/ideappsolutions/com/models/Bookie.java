/*
 * Plain holder for a bookmaker's display colors, links, pick count, two ratings and titles, with
 * no behavior of its own.
 */
package lorvivik.ideappsolutions.com.models;

public class Bookie {


    public int id;
    public String name;
    public String image;
    public String bgColor;
    public String fgColor;
    public String affiliationLink;
    public String reviewUrl;

    public int totalPicks;

    public double rating;
    public double lorvivikRating;
    public String title;
    public String subtitle;
}
