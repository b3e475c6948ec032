/*
 * Holds one parsed page of activities and the server's total activity count.
 */
package lorvivik.ideappsolutions.com.api;

import java.util.ArrayList;

import lorvivik.ideappsolutions.com.models.Activity;

public class ActivityListResult {
    public int count;
    public ArrayList<Activity> activities;
}
