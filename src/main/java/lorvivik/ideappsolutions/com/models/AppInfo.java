/*
 * Plain holder for the app version and device details: OS level and version, maker, model and
 * device type.
 */
package lorvivik.ideappsolutions.com.models;

public class AppInfo {
    public String appVersion;
    public int osApiLevel;
    public String osVersion;
    public String device;
    public String manufacturer;
    public String model;
    public String deviceType;
}
