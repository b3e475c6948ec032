package lorvivik.ideappsolutions.com.models;

/**
 * Dispositivo con la sesión abierta; se guarda en users/{uid}/deviceConfig.
 */
public class DeviceConfig {

    public String deviceToken;
    public String deviceType;

    /**
     * Firebase needs this empty constructor and the public fields to map a stored node back to
     * this class.
     */
    public DeviceConfig() {
    }

    public DeviceConfig(String deviceToken, String deviceType) {
        this.deviceToken = deviceToken;
        this.deviceType = deviceType;
    }
}
