package app.sync;

/**
 * A recent sale that can still be cancelled: its IdPos, code and total
 * (PaymentProcessor.getRecentSales).
 */
public class CancelReason {
    private final int id;
    private final String code;
    private final double total;

    public CancelReason(int id, String code, double total) {
        this.id = id;
        this.code = code;
        this.total = total;
    }

    public int getId() {
        return id;
    }

    /** The sale's code, shown in the list. */
    public String getDescription() {
        return code;
    }

    public double getAmount() {
        return total;
    }
}
