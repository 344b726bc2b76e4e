/*
 * Holds one component of a composite product as eight final fields fixed by the constructor.
 * Outside code reads only the component's code and its quantity through the two getters. Every
 * argument is stored as given, with no checks.
 */
package app.sync;

/**
 * A component of a composite product (a ProductComposition row).
 */
public class ProductComposition {
    private final int idProductComposition;
    private final String code;
    private final String description;
    private final String unit;
    private final double quantity;
    private final double salePrice;
    /**
     * A numeric product id kept alongside the string code that getCode returns.
     */
    private final int productId;
    /**
     * Stored independently of salePrice and quantity; nothing here multiplies or checks them, so a
     * quantity of 2 with a unitValue of 3.5 yields no total.
     */
    private final double unitValue;

    public ProductComposition(int idProductComposition, String code, String description, String unit, double quantity, double salePrice, int productId, double unitValue) {
        this.idProductComposition = idProductComposition;
        this.code = code;
        this.description = description;
        this.unit = unit;
        this.quantity = quantity;
        this.salePrice = salePrice;
        this.productId = productId;
        this.unitValue = unitValue;
    }

    /** The component's product code. */
    public String getCode() {
        return code;
    }

    /**
     * Returned exactly as constructed, including zero or negative values.
     */
    public double getQuantity() {
        return quantity;
    }
}
