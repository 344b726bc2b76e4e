/*
 * Fields are set once by the constructor and then only read through getters: display name,
 * connection type code, model and address. The finders pass empty strings when the model or
 * address is unknown.
 */
package printer;

public class PrinterInfo {
    private String name;
    private int connectionType;
    private String model;
    private String address;

    public PrinterInfo(String name, int connectionType, String model, String address) {
        this.name = name;
        this.connectionType = connectionType;
        this.model = model;
        this.address = address;

    }

    public String getAddress() {
        return address;
    }

    public String getModel() {
        return model;
    }

    public String getName() {
        return name;
    }

    public int getConnectionType() {
        return connectionType;
    }
}
