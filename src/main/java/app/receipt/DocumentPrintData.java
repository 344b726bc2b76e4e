/*
 * Gathers everything a sale document prints: the issuer header and the identification (number,
 * series, access key). It also holds the totals, item and payment lines, the delivery block, and
 * the NFC-e authorization and QR data. Values are strings stored as given, beside two flags,
 * contingency and cancelled. The item and payment lists are final and returned live, so writers
 * add lines to them. Fields without a setter keep their Java defaults, null or false.
 */
package app.receipt;

import java.util.ArrayList;

/**
 * The data of a printed sale document (NFC-e DANFE, demo NFC-e, order and sale receipts), read by
 * the renderers in app.pos.receipt from PrintConfig.getPalette(). Values are printed as given.
 * homologation, prepaidValue, image, quickMessage and promotionalMessage have no writer yet; title
 * and customerName have no reader.
 */
public class DocumentPrintData {

    /**
     * Null until setIssuer is called; nothing here supplies a default header.
     */
    private ReceiptHeader issuer;
    private String date;
    private String time;
    /**
     * Written either as text or through setNumber(int), which stores the decimal text, e.g. 42
     * becomes "42"; both overloads write this same field.
     */
    private String number;
    private String series;
    private String accessKey;
    /**
     * Both flags default to false and are set independently of each other.
     */
    private boolean contingency;
    private boolean cancelled;
    /**
     * With no setter, isHomologation returns false on every instance.
     */
    private boolean homologation;
    private String itemCount;
    private String totalValue;
    private String discount;
    private String surcharge;
    private String amountDue;
    private String change;
    private String additionalInfo;
    private String notice;
    private String attendant;
    private String title;
    private String customerName;
    private String taxTotal;
    /**
     * With no setters, getPrepaidValue, getImage, getQuickMessage and getPromotionalMessage return
     * null on every instance.
     */
    private String prepaidValue;
    private String consultUrl;
    /**
     * Stored as given; the class does not build the QR content from accessKey or consultUrl.
     */
    private String qrCode;
    private String authorizationProtocol;
    private String authorizationDate;
    /**
     * Null unless setDelivery is called; getDelivery returns it as is, null included.
     */
    private DeliveryInfo delivery;
    private String driver;
    private byte[] image;
    private String quickMessage;
    private String promotionalMessage;
    /**
     * Final and created empty per instance, so two documents never share a list; getItems and
     * getPayments hand out these lists for writers to append to.
     */
    private final ArrayList<NfeDocItem> items = new ArrayList<>();
    private final ArrayList<NfePayment> payments = new ArrayList<>();

    public ReceiptHeader getIssuer() { return issuer; }
    public void setIssuer(ReceiptHeader issuer) { this.issuer = issuer; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getSeries() { return series; }
    public void setSeries(String series) { this.series = series; }
    public String getAccessKey() { return accessKey; }
    public void setAccessKey(String accessKey) { this.accessKey = accessKey; }
    public boolean isContingency() { return contingency; }
    public void setContingency(boolean contingency) { this.contingency = contingency; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
    public boolean isHomologation() { return homologation; }
    public String getItemCount() { return itemCount; }
    public void setItemCount(String itemCount) { this.itemCount = itemCount; }
    public String getTotalValue() { return totalValue; }
    public void setTotalValue(String totalValue) { this.totalValue = totalValue; }
    public String getDiscount() { return discount; }
    public void setDiscount(String discount) { this.discount = discount; }
    public String getSurcharge() { return surcharge; }
    public void setSurcharge(String surcharge) { this.surcharge = surcharge; }
    public String getAmountDue() { return amountDue; }
    public void setAmountDue(String amountDue) { this.amountDue = amountDue; }
    public String getChange() { return change; }
    public void setChange(String change) { this.change = change; }
    public String getAdditionalInfo() { return additionalInfo; }
    public void setAdditionalInfo(String additionalInfo) { this.additionalInfo = additionalInfo; }
    public String getNotice() { return notice; }
    public void setNotice(String notice) { this.notice = notice; }
    public String getAttendant() { return attendant; }
    public void setAttendant(String attendant) { this.attendant = attendant; }
    public void setTitle(String title) { this.title = title; }
    public void setCustomerName(String customerName) { this.customerName = customerName; }
    public String getTaxTotal() { return taxTotal; }
    public void setTaxTotal(String taxTotal) { this.taxTotal = taxTotal; }
    public String getPrepaidValue() { return prepaidValue; }
    public String getConsultUrl() { return consultUrl; }
    public void setConsultUrl(String consultUrl) { this.consultUrl = consultUrl; }
    public String getQrCode() { return qrCode; }
    public void setQrCode(String qrCode) { this.qrCode = qrCode; }
    public String getAuthorizationProtocol() { return authorizationProtocol; }
    public void setAuthorizationProtocol(String authorizationProtocol) { this.authorizationProtocol = authorizationProtocol; }
    public String getAuthorizationDate() { return authorizationDate; }
    public void setAuthorizationDate(String authorizationDate) { this.authorizationDate = authorizationDate; }
    public DeliveryInfo getDelivery() { return delivery; }
    public void setDelivery(DeliveryInfo delivery) { this.delivery = delivery; }
    public String getDriver() { return driver; }
    public void setDriver(String driver) { this.driver = driver; }
    public byte[] getImage() { return image; }
    public String getQuickMessage() { return quickMessage; }
    public String getPromotionalMessage() { return promotionalMessage; }
    public ArrayList<NfeDocItem> getItems() { return items; }
    public ArrayList<NfePayment> getPayments() { return payments; }

    /** A ticket number, printed as the document number. */
    public void setNumber(int number) { this.number = String.valueOf(number); }
}
