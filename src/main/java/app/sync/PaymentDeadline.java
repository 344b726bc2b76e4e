package app.sync;

/**
 * An installment of a payment method: its share, its days, whether it is paid and whether it
 * creates a receipt.
 */
public class PaymentDeadline {
    private final int idPaymentDeadline;
    private final double percentage;
    private final int deadline;
    private final int idPaymentCondition;
    private final int paid;
    private final boolean createReceipt;

    public PaymentDeadline(int idPaymentDeadline, double percentage, int deadline, int idPaymentCondition, int paid, boolean createReceipt) {
        this.idPaymentDeadline = idPaymentDeadline;
        this.percentage = percentage;
        this.deadline = deadline;
        this.idPaymentCondition = idPaymentCondition;
        this.paid = paid;
        this.createReceipt = createReceipt;
    }

    /** Whether the installment creates a receipt; only those count as open installments. */
    public boolean isEnabled() {
        return createReceipt;
    }

    /** The Paid column, a PosConstants.PaymentStatus code. */
    public int getStatus() {
        return paid;
    }
}
