/*
 * Holds one product row of the cash closing report as five strings, fixed at construction and read
 * back only through getters.
 */
package app.receipt;

/**
 * One product row of the cash closing report.
 */
public class ReportProduct {

    private final String code;
    private final String description;
    private final String unitPrice;
    private final String quantity;
    private final String total;

    /**
     * Values are stored as passed, with no parsing or checks, so total is never compared with unit
     * price times quantity.
     */
    public ReportProduct(String code, String description, String unitPrice, String quantity, String total) {
        this.code = code;
        this.description = description;
        this.unitPrice = unitPrice;
        this.quantity = quantity;
        this.total = total;
    }

    public String getCode() { return code; }
    public String getDescription() { return description; }
    public String getUnitPrice() { return unitPrice; }
    public String getQuantity() { return quantity; }
    public String getTotal() { return total; }
}
