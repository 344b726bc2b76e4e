/*
 * Carries one set of POS settings: window layout and search options, printer connection, terminal
 * codes, decimal places and the attached buttons, dialogs, events, product printers and MAC
 * address list. An instance is made either empty through the no-argument constructor or complete
 * through the positional one, and is then read through getters. The layout and lists are held by
 * reference, so the caller, this object and anyone who got them from a getter all see the same
 * changes.
 */
package app.sync;

import java.util.ArrayList;

/**
 * The POS's Settings row with its layout, buttons and dialogs. Apart from
 * productWindowBaseGroupCode, which has a setter, fields are set only through a constructor.
 */
public class ReceiptData {
    /**
     * Printer fields (name, IP address, port, width, left, right, font size) are filled only by
     * the full constructor.
     */
    private String posPrinterName;
    private int posPrinterPort;
    private int posPrinterPrinterLeft;
    private int posPrinterPrinterRight;
    private int posPrinterPrinterWidth;
    private String paymentDefaultCode;
    /**
     * Mode fields such as this, openCloseMode, decimalPlacesMode and the search modes are plain
     * ints; any value is stored without a range check.
     */
    private int powerdownMode;
    private ArrayList<ProductPrinterSetting> productPrinters;
    /**
     * The only field with a setter, so its value can differ from what the constructor received.
     */
    private String productWindowBaseGroupCode;
    /**
     * Colors are kept as strings; nothing here parses or checks their format.
     */
    private String productWindowColor;
    private int productWindowFontSize;
    private String productWindowFunction;
    private int productWindowGroupsFontSize;
    private int productWindowGroupsHeight;
    /**
     * Image, its position and size are stored as given; no file or resource is read here.
     */
    private String productWindowImage;
    private String productWindowImagePosition;
    private int productWindowImageSize;
    private int productWindowSearchProductFontSize;
    private int productWindowSearchProductMode;
    private String productWindowText;
    private String productWindowTextColor;
    /**
     * Decimal place counts for quantities and values, stored as given, negatives included.
     */
    private int quantityDecimalPlaces;
    /**
     * An int with no unit applied in this class.
     */
    private int scaleTimeout;
    private int serieNfce;
    /**
     * Terminal codes stored as plain strings; null when not supplied.
     */
    private String tefPagBankCode;
    private String tefPayGoId;
    private ArrayList<ButtonConfig> buttons;
    private String tefStoneCode;
    private int decimalPlacesMode;
    private int valueDecimalPlaces;
    private ArrayList<SettingsDialog> dialogs;
    /**
     * Stored as given; this class opens no file at that path.
     */
    private String xmlPath;
    private LayoutSettings layout;
    private boolean mainWindowGroupsHome;
    /**
     * Held and returned as the plain String received.
     */
    private String loginPass;
    private boolean mainWindowSearchClientCode;
    private String loginUser;
    private boolean mainWindowSearchClientPhone;
    private ArrayList<CodeLabel> macAddresses;
    /**
     * The client search flags are independent, so any combination, none included, can be set
     * alongside mainWindowSearchClientMode.
     */
    private boolean mainWindowSearchClientDescription;
    private String mainWindowBaseGroupCode;
    private boolean mainWindowSearchClientEmail;
    private String mainWindowColor;
    private boolean mainWindowSearchClientCpfCnpj;
    private int mainWindowFontSize;
    /**
     * Product search flags are likewise independent of each other and of the search mode int.
     */
    private boolean mainWindowSearchProductCode;
    private String mainWindowFunction;
    private boolean mainWindowSearchProductDescription;
    private int mainWindowGroupsHeight;
    private boolean mainWindowSearchProductEan;
    private String mainWindowImage;
    private boolean productWindowGroupsHome;
    private int mainWindowSearchClientFontSize;
    private boolean productWindowSearchProductCode;
    private int mainWindowSearchClientMode;
    private boolean productWindowSearchProductDescription;
    private int mainWindowSearchProductFontSize;
    private boolean productWindowSearchProductEan;
    private int mainWindowSearchProductMode;
    private boolean saveClearedSales;
    private String mainWindowText;
    private int mainWindowWidth;
    private int openCloseMode;
    private String ordersWindowColor;
    private String ordersWindowFunction;
    private int posCancelTime;
    /**
     * Holds ReceiptPayment entries; the no-argument constructor gives an empty list.
     */
    private ArrayList<ReceiptPayment> posEvents;
    private int posPrinterFontSize;
    private String posPrinterIpAddress;


    public String getPosPrinterName() {
        return this.posPrinterName;
    }

    public int getPosPrinterPort() {
        return this.posPrinterPort;
    }

    public int getPosPrinterPrinterLeft() {
        return this.posPrinterPrinterLeft;
    }

    public int getPosPrinterPrinterRight() {
        return this.posPrinterPrinterRight;
    }

    public int getPosPrinterPrinterWidth() {
        return this.posPrinterPrinterWidth;
    }

    public String getPaymentDefaultCode() {
        return this.paymentDefaultCode;
    }

    public int getPowerdownMode() {
        return this.powerdownMode;
    }

    /**
     * Returns the stored list itself, not a copy, so adding or removing items changes this
     * object's settings.
     */
    public ArrayList<ProductPrinterSetting> getProductPrinters() {
        return this.productPrinters;
    }

    public String getProductWindowBaseGroupCode() {
        return this.productWindowBaseGroupCode;
    }

    public String getProductWindowColor() {
        return this.productWindowColor;
    }

    public int getProductWindowFontSize() {
        return this.productWindowFontSize;
    }

    public String getProductWindowFunction() {
        return this.productWindowFunction;
    }

    public int getProductWindowGroupsFontSize() {
        return this.productWindowGroupsFontSize;
    }

    public int getProductWindowGroupsHeight() {
        return this.productWindowGroupsHeight;
    }

    public String getProductWindowImage() {
        return this.productWindowImage;
    }

    public String getProductWindowImagePosition() {
        return this.productWindowImagePosition;
    }

    public int getProductWindowImageSize() {
        return this.productWindowImageSize;
    }

    public int getProductWindowSearchProductFontSize() {
        return this.productWindowSearchProductFontSize;
    }

    public int getProductWindowSearchProductMode() {
        return this.productWindowSearchProductMode;
    }

    public String getProductWindowText() {
        return this.productWindowText;
    }

    public String getProductWindowTextColor() {
        return this.productWindowTextColor;
    }

    public int getQuantityDecimalPlaces() {
        return this.quantityDecimalPlaces;
    }

    public int getScaleTimeout() {
        return this.scaleTimeout;
    }

    public int getSerieNfce() {
        return this.serieNfce;
    }

    public String getTefPagBankCode() {
        return this.tefPagBankCode;
    }

    public String getTefPayGoId() {
        return this.tefPayGoId;
    }

    /**
     * Same live-list rule: editing the returned buttons edits this object's buttons.
     */
    public ArrayList<ButtonConfig> getButtons() {
        return this.buttons;
    }

    public String getTefStoneCode() {
        return this.tefStoneCode;
    }

    public int getDecimalPlacesMode() {
        return this.decimalPlacesMode;
    }

    public int getValueDecimalPlaces() {
        return this.valueDecimalPlaces;
    }

    /**
     * The returned dialogs list is the stored one; changes show up here.
     */
    public ArrayList<SettingsDialog> getDialogs() {
        return this.dialogs;
    }

    public String getXmlPath() {
        return this.xmlPath;
    }

    /**
     * The returned LayoutSettings is the stored instance, so changes to it persist here.
     */
    public LayoutSettings getLayout() {
        return this.layout;
    }

    public boolean isMainWindowGroupsHome() {
        return this.mainWindowGroupsHome;
    }

    public String getLoginPass() {
        return this.loginPass;
    }

    public boolean isMainWindowSearchClientCode() {
        return this.mainWindowSearchClientCode;
    }

    public String getLoginUser() {
        return this.loginUser;
    }

    public boolean isMainWindowSearchClientPhone() {
        return this.mainWindowSearchClientPhone;
    }

    /**
     * Shared list: entries added through it appear in this object.
     */
    public ArrayList<CodeLabel> getMacAddresses() {
        return this.macAddresses;
    }

    public boolean isMainWindowSearchClientDescription() {
        return this.mainWindowSearchClientDescription;
    }

    public String getMainWindowBaseGroupCode() {
        return this.mainWindowBaseGroupCode;
    }

    public boolean isMainWindowSearchClientEmail() {
        return this.mainWindowSearchClientEmail;
    }

    public String getMainWindowColor() {
        return this.mainWindowColor;
    }

    public boolean isMainWindowSearchClientCpfCnpj() {
        return this.mainWindowSearchClientCpfCnpj;
    }

    public int getMainWindowFontSize() {
        return this.mainWindowFontSize;
    }

    public boolean isMainWindowSearchProductCode() {
        return this.mainWindowSearchProductCode;
    }

    public String getMainWindowFunction() {
        return this.mainWindowFunction;
    }

    public boolean isMainWindowSearchProductDescription() {
        return this.mainWindowSearchProductDescription;
    }

    public int getMainWindowGroupsHeight() {
        return this.mainWindowGroupsHeight;
    }

    public boolean isMainWindowSearchProductEan() {
        return this.mainWindowSearchProductEan;
    }

    public String getMainWindowImage() {
        return this.mainWindowImage;
    }

    public boolean isProductWindowGroupsHome() {
        return this.productWindowGroupsHome;
    }

    public int getMainWindowSearchClientFontSize() {
        return this.mainWindowSearchClientFontSize;
    }

    public boolean isProductWindowSearchProductCode() {
        return this.productWindowSearchProductCode;
    }

    public int getMainWindowSearchClientMode() {
        return this.mainWindowSearchClientMode;
    }

    public boolean isProductWindowSearchProductDescription() {
        return this.productWindowSearchProductDescription;
    }

    public int getMainWindowSearchProductFontSize() {
        return this.mainWindowSearchProductFontSize;
    }

    public boolean isProductWindowSearchProductEan() {
        return this.productWindowSearchProductEan;
    }

    public int getMainWindowSearchProductMode() {
        return this.mainWindowSearchProductMode;
    }

    public boolean isSaveClearedSales() {
        return this.saveClearedSales;
    }

    public String getMainWindowText() {
        return this.mainWindowText;
    }

    /**
     * Any value, null included, is stored; mainWindowBaseGroupCode is a separate field and is not
     * touched.
     */
    public void setProductWindowBaseGroupCode(String value) {
        this.productWindowBaseGroupCode = value;
    }

    public int getMainWindowWidth() {
        return this.mainWindowWidth;
    }

    public int getOpenCloseMode() {
        return this.openCloseMode;
    }

    public String getOrdersWindowColor() {
        return this.ordersWindowColor;
    }

    public String getOrdersWindowFunction() {
        return this.ordersWindowFunction;
    }

    public int getPosCancelTime() {
        return this.posCancelTime;
    }

    /**
     * Live list, shared with whoever passed it to the constructor.
     */
    public ArrayList<ReceiptPayment> getPosEvents() {
        return this.posEvents;
    }

    public int getPosPrinterFontSize() {
        return this.posPrinterFontSize;
    }

    public String getPosPrinterIpAddress() {
        return this.posPrinterIpAddress;
    }



    /**
     * Starts layout, buttons, dialogs and posEvents as non-null, so callers can add to them
     * directly. ProductPrinters and macAddresses stay null, as do all strings. Numbers start at 0
     * and booleans at false.
     */
    public ReceiptData() {

        this.layout = new LayoutSettings();
        this.buttons = new ArrayList<ButtonConfig>();
        this.dialogs = new ArrayList<SettingsDialog>();
        this.posEvents = new ArrayList<ReceiptPayment>();
    }


    public ReceiptData(int idSettings, int mainWindowWidth, int mainWindowFontSize, int mainWindowSearchProductMode, boolean mainWindowSearchProductCode, boolean mainWindowSearchProductDescription, boolean mainWindowSearchProductEan, int mainWindowSearchProductFontSize, int mainWindowSearchClientMode, boolean mainWindowSearchClientCode, boolean mainWindowSearchClientDescription, boolean mainWindowSearchClientCpfCnpj, boolean mainWindowSearchClientPhone, int mainWindowSearchClientFontSize, String productWindowBaseGroupCode, int productWindowGroupsHeight, boolean productWindowGroupsHome, int productWindowGroupsFontSize, String mainWindowBaseGroupCode, int mainWindowGroupsHeight, boolean mainWindowGroupsHome, int mainWindowGroupsFontSize, int productWindowSearchProductMode, boolean productWindowSearchProductCode, boolean productWindowSearchProductDescription, boolean productWindowSearchProductEan, int productWindowSearchProductFontSize, LayoutSettings layout, ArrayList<ButtonConfig> buttons, ArrayList<SettingsDialog> dialogs, int openCloseMode, int posCancelTime, boolean saveClearedSales, String posPrinterIpAddress, int posPrinterPort, String posPrinterName, int posPrinterPrinterWidth, int posPrinterPrinterLeft, int posPrinterPrinterRight, int posPrinterFontSize, String mainWindowFunction, String productWindowFunction, String ordersWindowFunction, String productWindowImage, String productWindowImagePosition, int productWindowImageSize, String productWindowTextColor, int productWindowFontSize, String productWindowText, String productWindowColor, int scaleTimeout, String tefPayGoId, String tefStoneCode, String tefPagBankCode, boolean mainWindowSearchClientEmail, String loginUser, String loginPass, int powerdownMode, String mainWindowText, String mainWindowImage, String paymentDefaultCode, int serieNfce, int valueDecimalPlaces, int quantityDecimalPlaces, int decimalPlacesMode, String xmlPath, String mainWindowColor, String ordersWindowColor, ArrayList<ReceiptPayment> posEvents, ArrayList<ProductPrinterSetting> productPrinters, ArrayList<CodeLabel> macAddresses) {

        // Every field is assigned once from the parameter of the same name, with no checks or
        // defaults; arguments are positional, so swapping neighbours of one type, such as
        // posPrinterPrinterWidth, posPrinterPrinterLeft, posPrinterPrinterRight and
        // posPrinterFontSize, compiles and silently stores the wrong values.
        this.idSettings = idSettings;
        this.mainWindowWidth = mainWindowWidth;
        this.mainWindowFontSize = mainWindowFontSize;
        this.mainWindowSearchProductMode = mainWindowSearchProductMode;
        this.mainWindowSearchProductCode = mainWindowSearchProductCode;
        this.mainWindowSearchProductDescription = mainWindowSearchProductDescription;
        this.mainWindowSearchProductEan = mainWindowSearchProductEan;
        this.mainWindowSearchProductFontSize = mainWindowSearchProductFontSize;
        this.mainWindowSearchClientMode = mainWindowSearchClientMode;
        this.mainWindowSearchClientCode = mainWindowSearchClientCode;
        this.mainWindowSearchClientDescription = mainWindowSearchClientDescription;
        this.mainWindowSearchClientCpfCnpj = mainWindowSearchClientCpfCnpj;
        this.mainWindowSearchClientPhone = mainWindowSearchClientPhone;
        // Its parameter comes late, after tefPagBankCode, though it is stored here with the other
        // client search flags.
        this.mainWindowSearchClientEmail = mainWindowSearchClientEmail;
        this.mainWindowSearchClientFontSize = mainWindowSearchClientFontSize;
        this.productWindowBaseGroupCode = productWindowBaseGroupCode;
        this.productWindowGroupsHeight = productWindowGroupsHeight;
        this.productWindowGroupsHome = productWindowGroupsHome;
        this.productWindowGroupsFontSize = productWindowGroupsFontSize;
        this.mainWindowBaseGroupCode = mainWindowBaseGroupCode;
        this.mainWindowGroupsHeight = mainWindowGroupsHeight;
        this.mainWindowGroupsHome = mainWindowGroupsHome;
        this.mainWindowGroupsFontSize = mainWindowGroupsFontSize;
        this.productWindowSearchProductMode = productWindowSearchProductMode;
        this.productWindowSearchProductCode = productWindowSearchProductCode;
        this.productWindowSearchProductDescription = productWindowSearchProductDescription;
        this.productWindowSearchProductEan = productWindowSearchProductEan;
        this.productWindowSearchProductFontSize = productWindowSearchProductFontSize;
        // Its parameter sits further along, among the product window display values, not with the
        // search settings around it.
        this.productWindowText = productWindowText;
        // The layout and the lists are stored as passed, so the caller and this object share them.
        // Null arguments stay null here.
        this.layout = layout;
        this.buttons = buttons;
        this.dialogs = dialogs;
        this.openCloseMode = openCloseMode;
        this.posCancelTime = posCancelTime;
        this.saveClearedSales = saveClearedSales;
        this.posPrinterIpAddress = posPrinterIpAddress;
        this.posPrinterPort = posPrinterPort;
        this.posPrinterName = posPrinterName;
        this.posPrinterPrinterWidth = posPrinterPrinterWidth;
        this.posPrinterPrinterLeft = posPrinterPrinterLeft;
        this.posPrinterPrinterRight = posPrinterPrinterRight;
        this.posPrinterFontSize = posPrinterFontSize;
        this.mainWindowFunction = mainWindowFunction;
        this.productWindowFunction = productWindowFunction;
        this.ordersWindowFunction = ordersWindowFunction;
        this.productWindowImage = productWindowImage;
        this.productWindowImagePosition = productWindowImagePosition;
        this.productWindowImageSize = productWindowImageSize;
        this.productWindowTextColor = productWindowTextColor;
        this.productWindowFontSize = productWindowFontSize;
        this.productWindowColor = productWindowColor;
        this.scaleTimeout = scaleTimeout;
        this.tefPayGoId = tefPayGoId;
        this.tefStoneCode = tefStoneCode;
        this.tefPagBankCode = tefPagBankCode;
        this.loginUser = loginUser;
        this.loginPass = loginPass;
        this.powerdownMode = powerdownMode;
        this.mainWindowText = mainWindowText;
        this.mainWindowImage = mainWindowImage;
        this.paymentDefaultCode = paymentDefaultCode;
        // Code reading productPrinters or macAddresses must allow null: the no-argument
        // constructor never sets them and this one stores whatever it gets.
        this.posEvents = posEvents;
        this.productPrinters = productPrinters;
        this.macAddresses = macAddresses;
        this.serieNfce = serieNfce;
        this.valueDecimalPlaces = valueDecimalPlaces;
        this.quantityDecimalPlaces = quantityDecimalPlaces;
        this.decimalPlacesMode = decimalPlacesMode;
        this.xmlPath = xmlPath;
        this.mainWindowColor = mainWindowColor;
        this.ordersWindowColor = ordersWindowColor;
    }

    /**
     * Declared after the constructors, which Java allows; with no initializer both start at 0 and
     * only the full constructor sets them.
     */
    private int idSettings;
    private int mainWindowGroupsFontSize;
}
