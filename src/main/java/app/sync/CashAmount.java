package app.sync;

/**
 * The amount of one cash account for one payment method: the cash id (bankId), the payment method and the value.
 */
public class CashAmount {
    private final int bankId;
    private final int paymentMethodId;
    private double value;

    public CashAmount(int bankId, int paymentMethodId, double value) {
        this.bankId = bankId;
        this.paymentMethodId = paymentMethodId;
        this.value = value;
    }

    public int getBankId() {
        return bankId;
    }

    public int getPaymentMethodId() {
        return paymentMethodId;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
