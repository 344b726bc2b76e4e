package app.sync;

/**
 * A tax rate applied to an enterprise, organization or product (the *TributesApplied rows):
 * transaction type, tax code, whether it is recoverable and the rate.
 */
public class TaxApplied {
    private final int id;
    private final int transaction;
    private final int tax;
    private final boolean recoverable;
    private final double rate;
    private final int ownerId;

    public TaxApplied(int id, int transaction, int tax, boolean recoverable, double rate, int ownerId) {
        this.id = id;
        this.transaction = transaction;
        this.tax = tax;
        this.recoverable = recoverable;
        this.rate = rate;
        this.ownerId = ownerId;
    }

    public int getTaxCode() {
        return tax;
    }

    /** The row's Transaction column, the kind of operation the rate applies to. */
    public int getEnabled() {
        return transaction;
    }

    public double getRate() {
        return rate;
    }
}
