/*
 * Plain holder for a subscribed channel's identity, image, official flag and notification toggle.
 */
package lorvivik.ideappsolutions.com.models;

public class ChannelSubscription {

    public String uid;
    public String name;
    public String image;
    public boolean isOfficial;
    public boolean notificationsEnabled;

}
