/*
 * Holds one product that has options, tied to one father product. A product listed under several
 * fathers gives one object for each father, and fatherId tells them apart.
 */
package app.sync;

/**
 * A product that has options, listed once for each father product.
 */
public class ProductOption {
    private final int productId;
    private final String code;
    private final String description;
    private final String unit;
    private final int fatherId;

    public ProductOption(int productId, String code, String description, String unit, int fatherId) {
        this.productId = productId;
        this.code = code;
        this.description = description;
        this.unit = unit;
        this.fatherId = fatherId;
    }

    public int getFatherId() {
        return fatherId;
    }

    /**
     * Returns productId, the product's own id, not fatherId.
     */
    public int getId() {
        return productId;
    }

    /** The product's code. */
    public String getName() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
