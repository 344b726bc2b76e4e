/*
 * A screen found on the network: MAC, name, IP and two version strings, filled once by the
 * constructor and read through the IP and MAC getters or the public version fields.
 */
package app.screen;

public class ScreenDevice {

    private String mac;
    private String deviceName;
    private String ip;
    public String androidVersion;
    public String softwareVersion;

    public ScreenDevice()
    {

    }

    public String getIp() {
        return ip;
    }

    public String getMac() {
        return mac;
    }

    public ScreenDevice(String mac, String deviceName, String ip, String androidVersion, String softwareVersion) {
        this.mac = mac;
        this.deviceName = deviceName;
        this.ip = ip;
        this.androidVersion = androidVersion;
        this.softwareVersion = softwareVersion;
    }
}
