package app.sync;

/**
 * A pending payment of the sale: the account, the payment method and the value.
 */
public class SaleItem2 {
    private final int bankId;
    private final int paymentMethodId;
    private double value;

    public SaleItem2(int bankId, int paymentMethodId, double value) {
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
