/*
 * Holds one activity item with its tipster, date, text, image and optional pick, and stores its
 * type as an ActivityType ordinal.
 */
package lorvivik.ideappsolutions.com.models;

public class Activity {

    public enum ActivityType {
        UNKNOWN,
        PICK,
        DAYPICK,
        PROMO,
        POST
    }

    public UserData tipster;
    public long date;
    public String title;
    public String description;
    public String image;
    public Integer type; // ordinal of ActivityType
    public Pick pick;

    /**
     * A null type or an ordinal past the last constant yields UNKNOWN; for example, 3 maps to
     * PROMO and 9 maps to UNKNOWN.
     */
    public ActivityType getActivityTypeEnum() {
        ActivityType[] types = ActivityType.values();
        return type == null || type >= types.length ? ActivityType.UNKNOWN : types[type];
    }

}
