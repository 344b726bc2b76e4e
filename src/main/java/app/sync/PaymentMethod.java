/*
 * Holds one POS payment method as final fields set once by the constructor, with its installment
 * list and discount list attached. Several getters are named after a role rather than the field
 * they return: getName returns description, getType returns paymentMethod, getBankId returns bank,
 * getBankCode returns notes, isActive returns pos and getFlags returns createReceipt. The object
 * hands out its deadlines list itself, so whoever holds it sees and makes the same changes.
 */
package app.sync;

import java.util.ArrayList;

/**
 * A payment method offered at the POS (a PaymentConditions row flagged POS), with its deadlines
 * and discounts. bank is the account it pays into; notes holds its XML options (e.g. BANKCODE).
 */
public class PaymentMethod {
    private final int idPaymentCondition;
    private final String code;
    private final String description;
    private final int idEnterprise;
    private final int roundingType;
    private final int deadlineDay;
    private final String createPayment;
    private final int paymentMethod;
    private final String createReceipt;
    private final int receiptDuplicate;
    private final int paymentDuplicate;
    private final String notes;
    private final int bank;
    private final boolean pos;
    private final boolean backoffice;
    /**
     * Kept as the very list passed to the constructor, not a copy, so adding to the caller's list
     * afterwards also changes this method's deadlines.
     */
    private final ArrayList<PaymentDeadline> deadlines;
    private final ArrayList<PaymentDiscount> discounts;

    public PaymentMethod(int idPaymentCondition, String code, String description, int idEnterprise, int roundingType, int deadlineDay, String createPayment, int paymentMethod, String createReceipt, int receiptDuplicate, int paymentDuplicate, String notes, int bank, boolean pos, boolean backoffice, ArrayList<PaymentDeadline> deadlines, ArrayList<PaymentDiscount> discounts) {
        this.idPaymentCondition = idPaymentCondition;
        this.code = code;
        this.description = description;
        this.idEnterprise = idEnterprise;
        this.roundingType = roundingType;
        this.deadlineDay = deadlineDay;
        this.createPayment = createPayment;
        this.paymentMethod = paymentMethod;
        this.createReceipt = createReceipt;
        this.receiptDuplicate = receiptDuplicate;
        this.paymentDuplicate = paymentDuplicate;
        this.notes = notes;
        this.bank = bank;
        this.pos = pos;
        this.backoffice = backoffice;
        this.deadlines = deadlines;
        this.discounts = discounts;
    }

    /**
     * Returns idPaymentCondition, the key that PaymentDeadline and PaymentDiscount rows carry to
     * point at this method.
     */
    public int getId() {
        return idPaymentCondition;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return description;
    }

    public int getIdEnterprise() {
        return idEnterprise;
    }

    /** The method's kind, a PosConstants.PaymentMethod code. */
    public int getType() {
        return paymentMethod;
    }

    public int getBankId() {
        return bank;
    }

    /**
     * Returns the whole notes text unparsed; any BANKCODE value has to be pulled out of that XML
     * by the caller.
     */
    public String getBankCode() {
        return notes;
    }

    /**
     * Reports only the pos flag; the backoffice flag is stored but does not affect this result.
     */
    public boolean isActive() {
        return pos;
    }

    /** The CreateReceipt flags; a '1' at index 3 marks a method whose installments are tracked. */
    public String getFlags() {
        return createReceipt;
    }

    /**
     * Returns the stored list itself, so removing an entry here removes it from this method.
     */
    public ArrayList<PaymentDeadline> getDeadlines() {
        return deadlines;
    }
}
