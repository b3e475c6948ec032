/*
 * Plain holder that pairs a service id with tipster details and the subscription end date as text.
 */
package lorvivik.ideappsolutions.com.models;

public class ChannelSubscription2 {

    public String idService;
    public String tipsterName;
    public String tipsterAlias;
    public String tipsterImage;
    public String subscriptionFinishDate;

}
