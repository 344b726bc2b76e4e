/*
 * Holds one discount row for a payment method as seven final fields fixed by the constructor. It
 * links to its method through idPaymentCondition and to a product through the code and
 * description.
 */
package app.sync;

/**
 * A discount that a payment method grants on a product.
 */
public class PaymentDiscount {
    private final int idPaymentDiscount;
    private final int discountType;
    private final int incidence;
    private final int value;
    /**
     * Matches the value that PaymentMethod.getId returns for the method granting this discount.
     */
    private final int idPaymentCondition;
    private final String productCode;
    private final String productDescription;

    public PaymentDiscount(int idPaymentDiscount, int discountType, int incidence, int value, int idPaymentCondition, String productCode, String productDescription) {
        this.idPaymentDiscount = idPaymentDiscount;
        this.discountType = discountType;
        this.incidence = incidence;
        this.value = value;
        this.idPaymentCondition = idPaymentCondition;
        this.productCode = productCode;
        this.productDescription = productDescription;
    }
}
