package app.sync;

/**
 * A product printer of the layout: name, address, port and paper geometry (a
 * SettingsProductPrinters row).
 */
public class ProductPrinterSetting {
    private final int idSettingProductPrinter;
    private final String name;
    private final String ipAddress;
    private final int port;
    private final int printerWidth;
    private final int printerLeft;
    private final int printerRight;
    private final int fontSize;

    public ProductPrinterSetting(int idSettingProductPrinter, String name, String ipAddress, int port, int printerWidth, int printerLeft, int printerRight, int fontSize) {
        this.idSettingProductPrinter = idSettingProductPrinter;
        this.name = name;
        this.ipAddress = ipAddress;
        this.port = port;
        this.printerWidth = printerWidth;
        this.printerLeft = printerLeft;
        this.printerRight = printerRight;
        this.fontSize = fontSize;
    }

    public String getSharedName() {
        return name;
    }

    public String getAddress() {
        return ipAddress;
    }

    public int getNumber() {
        return port;
    }

    /** The paper width in dots, as PrintConfig's margin takes it. */
    public int getMargin() {
        return printerWidth;
    }

    /** The left margin, as PrintConfig's height takes it. */
    public int getHeight() {
        return printerLeft;
    }

    /** The right margin, as PrintConfig's width takes it. */
    public int getWidth() {
        return printerRight;
    }

    /** The font scale in percent, as PrintConfig's density takes it. */
    public int getDensity() {
        return fontSize;
    }
}
