/*
 * Holds one pinpad candidate: a display name, a connection-type code and an address, set in the
 * constructor and only read afterwards.
 */
package pinpad;

public class PinpadDevice {
    private String name;
    private int type;
    private String address;

    public PinpadDevice(String name, int type, String address) {
        this.name = name;
        this.type = type;
        this.address = address;
    }

    public String getAddress() { return address; }

    public String getName() { return name; }

    public int getType() { return type; }
}
