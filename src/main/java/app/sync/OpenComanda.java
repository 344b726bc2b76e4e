package app.sync;

/**
 * The comanda (POS order) that is open on the sale screen, as OrderOperations.openComanda shows it:
 * its id, display code, credit limit, payment, client, status and type, the labels of its credit
 * lines, its date and whether it is collected or drive-thru.
 */
public class OpenComanda {
    private final int id;
    private final String code;
    private final String limit;
    private final int payment;
    private final String client;
    private final String clientNumber;
    private final String clientDescription;
    private final int status;
    private final int type;
    private final String creditLabel;
    private final String accruedLabel;
    private final String date;
    private final boolean collect;
    private final boolean driveThru;
    private final String seller;

    public OpenComanda(int id, String code, String limit, int payment, String client, String clientNumber, String clientDescription,
                  int status, int type, String creditLabel, String accruedLabel, String date, boolean collect, boolean driveThru,
                  String seller) {
        this.id = id;
        this.code = code;
        this.limit = limit;
        this.payment = payment;
        this.client = client;
        this.clientNumber = clientNumber;
        this.clientDescription = clientDescription;
        this.status = status;
        this.type = type;
        this.creditLabel = creditLabel;
        this.accruedLabel = accruedLabel;
        this.date = date;
        this.collect = collect;
        this.driveThru = driveThru;
        this.seller = seller;
    }

    public int getId() {
        return id;
    }

    /** The code shown for the comanda, with its credit when it has one, e.g. "12 [50.00]". */
    public String getName() {
        return code;
    }

    public int getStatus() {
        return status;
    }

    public int getType() {
        return type;
    }

    /** The label of the credit to add ("add credit" or "add prepaid"). */
    public String getCredit() {
        return creditLabel;
    }

    /** The label of the current credit ("current credit" or "current prepaid"). */
    public String getCurrentCredit() {
        return accruedLabel;
    }

    /** The comanda's current credit, formatted. */
    public String getCurrentCreditValue() {
        return limit;
    }

    public boolean isCollect() {
        return collect;
    }

    public boolean isDriveThru() {
        return driveThru;
    }
}
