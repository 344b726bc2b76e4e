/*
 * Holds one printed item line as seven strings fixed at construction. There are no setters, so a
 * line cannot change after it is added to a document. Values are kept as given, with no check for
 * null or for agreement between quantity, unitPrice and total.
 */
package app.receipt;

/**
 * One item line of a printed document, its values already formatted.
 */
public class NfeDocItem {

    private final String code;
    private final String description;
    private final String quantity;
    private final String unit;
    private final String unitPrice;
    private final String total;
    private final String additionalInfo;

    /**
     * Argument order matters: all seven are strings, so swapping unitPrice and total still
     * compiles but stores each in the other's place.
     */
    public NfeDocItem(String code, String description, String quantity, String unit, String unitPrice, String total, String additionalInfo) {
        this.code = code;
        this.description = description;
        this.quantity = quantity;
        this.unit = unit;
        this.unitPrice = unitPrice;
        this.total = total;
        this.additionalInfo = additionalInfo;
    }

    public String getCode() { return code; }
    public String getDescription() { return description; }
    public String getQuantity() { return quantity; }
    public String getUnit() { return unit; }
    public String getUnitPrice() { return unitPrice; }
    public String getTotal() { return total; }
    public String getAdditionalInfo() { return additionalInfo; }
}
