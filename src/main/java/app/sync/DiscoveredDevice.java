package app.sync;

/**
 * A device found on the local network: its IP address, MAC address and name.
 */
public class DiscoveredDevice {
    private final String ip;
    private final String mac;
    private String name;

    public DiscoveredDevice(String ip, String mac, String name) {
        this.ip = ip;
        this.mac = mac;
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
