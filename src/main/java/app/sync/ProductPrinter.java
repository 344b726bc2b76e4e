package app.sync;

/**
 * A printer that a product's order items go to (a ProductPrinters row).
 */
public class ProductPrinter {
    private final int idProductPrinter;
    private final String macAddress;
    private final String printer;
    private final int productId;

    public ProductPrinter(int idProductPrinter, String macAddress, String printer, int productId) {
        this.idProductPrinter = idProductPrinter;
        this.macAddress = macAddress;
        this.printer = printer;
        this.productId = productId;
    }

    /** The MAC address of the device the printer is on. */
    public String getKey() {
        return macAddress;
    }

    /** The printer's name, as the layout's product printers name it. */
    public String getLabel() {
        return printer;
    }
}
