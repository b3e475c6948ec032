/*
 * Plain holder for a pick with float odds and stake, a text date with a separate int time, and int
 * type, bookie, sport and service fields.
 */
package lorvivik.ideappsolutions.com.models;

public class Pick2 {

    public int type;

    public String date;
    public int time;

    public String argument;
    public String event;
    public String competition;
    public int bookie;

    public String pick;

    public float odds;
    public float stake;
    public String image;

    public int sport;
    public int service;

}
