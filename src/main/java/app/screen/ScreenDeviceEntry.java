package app.screen;

/**
 * A customer display app found on a device: its name and its address.
 */
public class ScreenDeviceEntry {
    private final String name;
    private final String address;

    public ScreenDeviceEntry(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
