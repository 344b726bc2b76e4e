package app.sync;

/**
 * A payment still to be taken for the current sale: the payment method's code, the amount and
 * whether it is charged by PIX or by card (PaymentProcessor.getPaymentSummary).
 */
public class PendingPayment {
    private final String code;
    private final double value;
    private final boolean pix;
    private final boolean card;

    public PendingPayment(String code, double value, boolean pix, boolean card) {
        this.code = code;
        this.value = value;
        this.pix = pix;
        this.card = card;
    }

    /** The payment method's code, which also names its wait dialog ("WaitPaymentDialog" + code). */
    public String getId() {
        return code;
    }

    public double getAmount() {
        return value;
    }

    public boolean isPix() {
        return pix;
    }

    public boolean isCard() {
        return card;
    }
}
