/*
 * Carries one invoice's identifiers, parties, amounts, event and cancellation text, raw XML and
 * signature bytes, and a list of TaxApplied entries, all filled in one pass by the constructor.
 * Five setters (note, cancelReason, sequence, itemCount, quantity) allow later changes; every
 * other field keeps its constructor value for the life of the object. Getters return the stored
 * values directly, with no conversion or checking. Nothing is validated, so null or empty values
 * pass straight through.
 */
package app.sync;

import java.util.ArrayList;

public class Invoice {
    private int id;
    private String accessKey;
    private String name;
    private int status;
    private String series;
    private String protocol;
    /**
     * Dates are kept as plain strings. Nothing here parses them or checks their format, so any
     * text, including null, is accepted.
     */
    private String issueDate;
    private String dueDate;
    private String xmlVersion;
    private String environment;

    private String operationType;
    private String cityName;
    private String recipientName;
    private String recipientDocument;
    private String sellerName;
    private String sellerDocument;
    private int model;
    private String emissionType;
    private String cStatus;
    private String authorization;
    private String message;

    private String reason;
    private String digest;
    /**
     * Holds the array passed to the constructor; no copy is made here, and getXmlData returns that
     * same array.
     */
    private byte[] xmlData;
    private int itemCount;
    private int quantity;
    private int installments;
    private int serviceCount;
    private String carrier;
    private String observations;
    private int cfop;
    private int priority;
    private String paymentMethod;
    private int taxType;
    private String observationsText;
    private int freightMode;
    /**
     * Like xmlData, this holds and returns the caller's array itself, so writing into the array
     * from outside changes the bytes this invoice reports.
     */
    private byte[] signature;
    private int sequence;

    private String note;
    /**
     * An int, so only whole-number discounts can be stored, and a fractional amount cannot be
     * held.
     */
    private int discount;
    private String lastEvent;
    private String lastEventDate;
    private String lastEventCode;
    private int lastEventNumber;
    private int lastEventStatus;
    private String lastEventText;
    private String cancelReason;
    private String cancelProtocol;
    private String cancelDate;

    /**
     * Stored as the list the caller passed in, and getItems hands back that same list. Adding or
     * removing entries through either reference therefore changes this invoice.
     */
    private ArrayList<TaxApplied> items;


    public String getXmlVersion() {
        return xmlVersion;
    }

    public String getEnvironment() {
        return environment;
    }

    public String getObservationsText() {
        return observationsText;
    }

    public String getCarrier() {
        return carrier;
    }

    public byte[] getSignature() {
        return signature;
    }

    public String getObservations() {
        return observations;
    }

    public int getDiscount() {
        return discount;
    }

    public String getRecipientName() {
        return recipientName;
    }

    public int getModel() {
        return model;
    }

    public String getSellerDocument() {
        return sellerDocument;
    }

    public String getSellerName() {
        return sellerName;
    }

    /**
     * Returns null if the constructor received null for items; callers iterating the result should
     * allow for that.
     */
    public ArrayList<TaxApplied> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }

    public int getTaxType() {
        return taxType;
    }

    public int getId() {
        return id;
    }

    public byte[] getXmlData() {
        return xmlData;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getOperationType() {
        return operationType;
    }

    public int getPriority() {
        return priority;
    }

    public String getDigest() {
        return digest;
    }

    public String getSeries() {
        return series;
    }

    public String getEmissionType() {
        return emissionType;
    }

    public String getNote() {
        return note;
    }

    public String getCancelReason() {
        return cancelReason;
    }

    public int getSequence() {
        return sequence;
    }

    public int getItemCount() {
        return itemCount;
    }

    /**
     * note and cancelReason are the only String fields that can change after construction.
     */
    public void setNote(String note) {
        this.note = note;
    }

    public void setCancelReason(String cancelReason) {
        this.cancelReason = cancelReason;
    }

    /**
     * sequence is a plain int with no range check, so zero or negative values are stored as given.
     */
    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    /**
     * itemCount is set independently of items. It is not derived from items.size(), so the two can
     * differ unless the caller keeps them in step.
     */
    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    /**
     * quantity is an int here, unlike the double quantity on SaleOrderProduct, so a fractional amount
     * cannot be held.
     */
    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getStatus() {
        return status;
    }

    public int getCfop() {
        return cfop;
    }

    public int getServiceCount() {
        return serviceCount;
    }

    public String getRecipientDocument() {
        return recipientDocument;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public int getInstallments() {
        return installments;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getCityName() {
        return cityName;
    }


    /**
     * Parameters follow the field declaration order exactly, 50 in all. Many neighbours share a
     * type, for example recipientName, recipientDocument, sellerName and sellerDocument are all
     * String, so swapped arguments still compile and land in the wrong fields.
     */
    public Invoice(int id, String accessKey, String name, int status, String series, String protocol, String issueDate, String dueDate,
                   String xmlVersion, String environment, String operationType, String cityName, String recipientName, String recipientDocument,
                   String sellerName, String sellerDocument, int model, String emissionType, String cStatus, String authorization,
                   String message, String reason, String digest, byte[] xmlData, int itemCount, int quantity, int installments,
                   int serviceCount, String carrier, String observations, int cfop, int priority, String paymentMethod, int taxType,
                   String observationsText, int freightMode, byte[] signature, int sequence, String note, int discount,
                   String lastEvent, String lastEventDate, String lastEventCode, int lastEventNumber, int lastEventStatus, String lastEventText,
                   String cancelReason, String cancelProtocol, String cancelDate, ArrayList<TaxApplied> items) {
        this.id = id;
        this.accessKey = accessKey;
        this.name = name;
        this.status = status;
        this.series = series;
        this.protocol = protocol;
        this.issueDate = issueDate;
        this.dueDate = dueDate;
        this.xmlVersion = xmlVersion;
        this.environment = environment;
        this.operationType = operationType;
        this.cityName = cityName;
        this.recipientName = recipientName;
        this.recipientDocument = recipientDocument;
        this.sellerName = sellerName;
        this.sellerDocument = sellerDocument;
        this.model = model;
        this.emissionType = emissionType;
        this.cStatus = cStatus;
        this.authorization = authorization;
        this.message = message;
        this.reason = reason;
        this.digest = digest;
        this.xmlData = xmlData;
        this.itemCount = itemCount;
        this.quantity = quantity;
        this.installments = installments;
        this.serviceCount = serviceCount;
        this.carrier = carrier;
        this.observations = observations;
        this.cfop = cfop;
        this.priority = priority;
        this.paymentMethod = paymentMethod;
        this.taxType = taxType;
        this.observationsText = observationsText;
        this.freightMode = freightMode;
        this.signature = signature;
        this.sequence = sequence;
        this.note = note;
        this.discount = discount;
        this.lastEvent = lastEvent;
        this.lastEventDate = lastEventDate;
        this.lastEventCode = lastEventCode;
        this.lastEventNumber = lastEventNumber;
        this.lastEventStatus = lastEventStatus;
        this.lastEventText = lastEventText;
        this.cancelReason = cancelReason;
        this.cancelProtocol = cancelProtocol;
        this.cancelDate = cancelDate;
        // The caller's list is kept, not copied. A null list is stored as null, and getItems then
        // returns null.
        this.items = items;
    }

}
