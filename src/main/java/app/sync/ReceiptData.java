package app.sync;

import java.util.ArrayList;

/**
 * Data holder for a receipt. Apart from text, which has a setter, fields are set only through a
 * constructor.
 */
public class ReceiptData {
    private String description;
    private int serviceFee;
    private int cst;
    private int cfop;
    private int vat;
    private String reference;
    private int typeCode;
    private ArrayList<ProductPrinterSetting> lines;
    private String text;
    private String phone;
    private int quantityDecimals;
    private String cnpj;
    private int tableNumber;
    private int cashierCode;
    private String address;
    private String city;
    private int cityCode;
    private int daysDue;
    private int startTime;
    private String nfeKey;
    private String email;
    private int maxQuantity;
    private int stockCode;
    private int sortOrder;
    private String unit;
    private String barcode;
    private ArrayList<ButtonConfig> buttons;
    private String sku;
    private int priority;
    private int minQuantity;
    private ArrayList<SettingsDialog> dialogs;
    private String origin;
    private LayoutSettings layout;
    private boolean taxExempt;
    private String label;
    private boolean fiscal;
    private String name;
    private boolean sent;
    private ArrayList<CodeLabel> notes;
    private boolean reprinted;
    private String serial;
    private boolean closed;
    private String mark;
    private boolean deleted;
    private int sequence;
    private boolean cancelled;
    private String paymentMethod;
    private boolean printed;
    private int ticketNumber;
    private boolean paid;
    private String observation;
    private boolean active;
    private int installments;
    private boolean verified;
    private int change;
    private boolean needsSignature;
    private int subtotal;
    private boolean approved;
    private int number;
    private boolean offline;
    private String code;
    private int status;
    private int lastNumber;
    private String extra;
    private String nickname;
    private int batchNumber;
    private ArrayList<ReceiptPayment> payments;
    private int rounding;
    private String customerDocument;


    public String getDescription() {
        return this.description;
    }

    public int getServiceFee() {
        return this.serviceFee;
    }

    public int getCst() {
        return this.cst;
    }

    public int getCfop() {
        return this.cfop;
    }

    public int getVat() {
        return this.vat;
    }

    public String getReference() {
        return this.reference;
    }

    public int getTypeCode() {
        return this.typeCode;
    }

    /**
     * Null on an object built with the no-argument constructor.
     */
    public ArrayList<ProductPrinterSetting> getLines() {
        return this.lines;
    }

    public String getText() {
        return this.text;
    }

    public String getPhone() {
        return this.phone;
    }

    public int getQuantityDecimals() {
        return this.quantityDecimals;
    }

    public String getCnpj() {
        return this.cnpj;
    }

    public int getTableNumber() {
        return this.tableNumber;
    }

    public int getCashierCode() {
        return this.cashierCode;
    }

    public String getAddress() {
        return this.address;
    }

    public String getCity() {
        return this.city;
    }

    public int getCityCode() {
        return this.cityCode;
    }

    public int getDaysDue() {
        return this.daysDue;
    }

    public int getStartTime() {
        return this.startTime;
    }

    public String getNfeKey() {
        return this.nfeKey;
    }

    public String getEmail() {
        return this.email;
    }

    public int getMaxQuantity() {
        return this.maxQuantity;
    }

    public int getStockCode() {
        return this.stockCode;
    }

    public int getSortOrder() {
        return this.sortOrder;
    }

    public String getUnit() {
        return this.unit;
    }

    public String getBarcode() {
        return this.barcode;
    }

    /**
     * Returns the stored list itself, so changes made through it change this object.
     */
    public ArrayList<ButtonConfig> getButtons() {
        return this.buttons;
    }

    public String getSku() {
        return this.sku;
    }

    public int getPriority() {
        return this.priority;
    }

    public int getMinQuantity() {
        return this.minQuantity;
    }

    public ArrayList<SettingsDialog> getDialogs() {
        return this.dialogs;
    }

    public String getOrigin() {
        return this.origin;
    }

    public LayoutSettings getLayout() {
        return this.layout;
    }

    public boolean isTaxExempt() {
        return this.taxExempt;
    }

    public String getLabel() {
        return this.label;
    }

    public boolean isFiscal() {
        return this.fiscal;
    }

    public String getName() {
        return this.name;
    }

    public boolean isSent() {
        return this.sent;
    }

    /**
     * Null on an object built with the no-argument constructor.
     */
    public ArrayList<CodeLabel> getNotes() {
        return this.notes;
    }

    public boolean isReprinted() {
        return this.reprinted;
    }

    public String getSerial() {
        return this.serial;
    }

    public boolean isClosed() {
        return this.closed;
    }

    public String getMark() {
        return this.mark;
    }

    public boolean isDeleted() {
        return this.deleted;
    }

    public int getSequence() {
        return this.sequence;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public String getPaymentMethod() {
        return this.paymentMethod;
    }

    public boolean isPrinted() {
        return this.printed;
    }

    public int getTicketNumber() {
        return this.ticketNumber;
    }

    public boolean isPaid() {
        return this.paid;
    }

    public String getObservation() {
        return this.observation;
    }

    public boolean isActive() {
        return this.active;
    }

    public int getInstallments() {
        return this.installments;
    }

    public boolean isVerified() {
        return this.verified;
    }

    public int getChange() {
        return this.change;
    }

    public boolean isNeedsSignature() {
        return this.needsSignature;
    }

    public int getSubtotal() {
        return this.subtotal;
    }

    public boolean isApproved() {
        return this.approved;
    }

    public int getNumber() {
        return this.number;
    }

    public boolean isOffline() {
        return this.offline;
    }

    public String getCode() {
        return this.code;
    }

    public void setText(String value) {
        this.text = value;
    }

    public int getStatus() {
        return this.status;
    }

    public int getLastNumber() {
        return this.lastNumber;
    }

    public String getExtra() {
        return this.extra;
    }

    public String getNickname() {
        return this.nickname;
    }

    public int getBatchNumber() {
        return this.batchNumber;
    }

    public ArrayList<ReceiptPayment> getPayments() {
        return this.payments;
    }

    public int getRounding() {
        return this.rounding;
    }

    public String getCustomerDocument() {
        return this.customerDocument;
    }



    /**
     * Starts layout, buttons, dialogs and payments as non-null, so callers can add to them
     * directly. Lines and notes stay null, as do all strings. Numbers start at 0 and booleans at
     * false.
     */
    public ReceiptData() {

        this.layout = new LayoutSettings();
        this.buttons = new ArrayList<ButtonConfig>();
        this.dialogs = new ArrayList<SettingsDialog>();
        this.payments = new ArrayList<ReceiptPayment>();
    }


    /**
     * Arguments are positional, and many neighbours share a type. Swapping two int, String or
     * boolean arguments still compiles and silently stores values in the wrong fields. The order
     * here also differs from the field order.
     */
    public ReceiptData(int id, int status, int sequence, int number, boolean cancelled, boolean printed, boolean paid, int subtotal, int change, boolean fiscal, boolean reprinted, boolean deleted, boolean sent, int installments, String text, int cashierCode, boolean active, int tableNumber, String serial, int ticketNumber, boolean taxExempt, int flags, int startTime, boolean verified, boolean needsSignature, boolean approved, int daysDue, LayoutSettings layout, ArrayList<ButtonConfig> buttons, ArrayList<SettingsDialog> dialogs, int lastNumber, int batchNumber, boolean offline, String customerDocument, int serviceFee, String description, int vat, int cst, int cfop, int rounding, String paymentMethod, String cnpj, String nickname, String address, String city, int cityCode, String email, int quantityDecimals, String nfeKey, String phone, int stockCode, String barcode, String sku, String unit, boolean closed, String name, String label, int typeCode, String code, String observation, String reference, int sortOrder, int minQuantity, int maxQuantity, int priority, String origin, String mark, String extra, ArrayList<ReceiptPayment> payments, ArrayList<ProductPrinterSetting> lines, ArrayList<CodeLabel> notes) {

        this.id = id;
        this.status = status;
        this.sequence = sequence;
        this.number = number;
        this.cancelled = cancelled;
        this.printed = printed;
        this.paid = paid;
        this.subtotal = subtotal;
        this.change = change;
        this.fiscal = fiscal;
        this.reprinted = reprinted;
        this.deleted = deleted;
        this.sent = sent;
        this.closed = closed;
        this.installments = installments;
        this.text = text;
        this.cashierCode = cashierCode;
        this.active = active;
        this.tableNumber = tableNumber;
        this.serial = serial;
        this.ticketNumber = ticketNumber;
        this.taxExempt = taxExempt;
        this.flags = flags;
        this.startTime = startTime;
        this.verified = verified;
        this.needsSignature = needsSignature;
        this.approved = approved;
        this.daysDue = daysDue;
        this.nfeKey = nfeKey;
        // The layout and the lists are stored as passed, so the caller and this object share them.
        // Null arguments stay null here.
        this.layout = layout;
        this.buttons = buttons;
        this.dialogs = dialogs;
        this.lastNumber = lastNumber;
        this.batchNumber = batchNumber;
        this.offline = offline;
        this.customerDocument = customerDocument;
        this.serviceFee = serviceFee;
        this.description = description;
        this.vat = vat;
        this.cst = cst;
        this.cfop = cfop;
        this.rounding = rounding;
        this.paymentMethod = paymentMethod;
        this.cnpj = cnpj;
        this.nickname = nickname;
        this.address = address;
        this.city = city;
        this.cityCode = cityCode;
        this.email = email;
        this.quantityDecimals = quantityDecimals;
        this.phone = phone;
        this.stockCode = stockCode;
        this.barcode = barcode;
        this.sku = sku;
        this.unit = unit;
        this.name = name;
        this.label = label;
        this.typeCode = typeCode;
        this.code = code;
        this.observation = observation;
        this.reference = reference;
        this.payments = payments;
        this.lines = lines;
        this.notes = notes;
        this.sortOrder = sortOrder;
        this.minQuantity = minQuantity;
        this.maxQuantity = maxQuantity;
        this.priority = priority;
        this.origin = origin;
        this.mark = mark;
        this.extra = extra;
    }

    private int id;
    private int flags;
}
