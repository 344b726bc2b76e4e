package app.sync;

/**
 * A payment still to be taken for the current sale: the payment method's name, the amount and
 * whether it is charged by PIX or by card (PaymentProcessor.getPaymentSummary).
 */
public class PendingPayment {
    private final String name;
    private final double value;
    private final boolean pix;
    private final boolean card;

    public PendingPayment(String name, double value, boolean pix, boolean card) {
        this.name = name;
        this.value = value;
        this.pix = pix;
        this.card = card;
    }

    /** The payment method's name, which also names its wait dialog ("WaitPaymentDialog" + name). */
    public String getId() {
        return name;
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
