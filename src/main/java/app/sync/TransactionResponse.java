package app.sync;

import java.util.ArrayList;

/**
 * A product's summary under the names of a TEF result (code is the product id, message its code,
 * authorizationCode its description, amount its price). finished stays false until execute runs.
 */
public class TransactionResponse {

    private boolean finished;
    private int code;
    private String message;
    private String authorizationCode;
    private String receiptId;
    private int installments;
    private double fee;
    private int itemCount;
    private double amount;
    private int status;
    private String transactionId;
    private int cardType;
    private String receipt;
    private byte[] signature;
    private double total;
    private int paymentMode;

    private ArrayList<Limit> entries;

    private double minimumStock;
    private double unitValue;
    private int ncm;
    private int composition;

    /**
     * The summary of a product that PosSession builds from its Products row, in this order: id,
     * code, description, sale price, type, stock, minimum stock, unit, unit value, group, NCM,
     * barcode, barcode type, POS counter, father product and composition. Its image comes later
     * through setSignature.
     */
    public TransactionResponse(int code, String message, String authorizationCode, double amount, int installments, double fee, double minimumStock, String unit, double unitValue, int cardType, int ncm, String receipt, int barcodeType, double total, int paymentMode, int composition) {
        this.code = code;
        this.message = message;
        this.authorizationCode = authorizationCode;
        this.amount = amount;
        this.installments = installments;
        this.fee = fee;
        this.minimumStock = minimumStock;
        this.receiptId = unit;
        this.unitValue = unitValue;
        this.cardType = cardType;
        this.ncm = ncm;
        this.receipt = receipt;
        this.itemCount = barcodeType;
        this.total = total;
        this.paymentMode = paymentMode;
        this.composition = composition;
    }

    public int getInstallments() {
        return installments;
    }

    public String getReceipt() {
        return receipt;
    }

    /** The product's barcode type (PosConstants.BarcodeType). */
    public int getItemCount() {
        return itemCount;
    }

    /** The product's sale CFOP (CFOPSale), which a sold item takes. */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public int getPaymentMode() {
        return paymentMode;
    }

    public int getCardType() {
        return cardType;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the stored array itself, so writes to it change this response.
     */
    public byte[] getSignature() {
        return signature;
    }

    /** The product's menu XML (its Notes), which execute parses. */
    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * Parses the menu for this transaction and stores the parser's flag in {@link #isFinished()}.
     *
     * @param menuNavigation the menu entries to process
     *
     * @return the parsed ticket
     */
    public SaleTicket execute(ArrayList<StringFlag> menuNavigation) {
        MenuParser parser = new MenuParser();

        // Only transactionId, authorizationCode and amount reach the parser. The other fields play
        // no part in the ticket.
        SaleTicket ticket = parser.parseMenu(transactionId, authorizationCode, amount, menuNavigation);
        // Each call overwrites the flag with the latest parse's hasError result.
        finished = parser.hasError();

        return ticket;
    }

    /**
     * The product's grill options, null until setEntries.
     */
    public ArrayList<Limit> getEntries() {
        return entries;
    }

    /** The product's grill options. */
    public void setEntries(ArrayList<Limit> entries) {
        this.entries = entries;
    }

    public double getFee() {
        return fee;
    }

    public double getAmount() {
        return amount;
    }

    public double getTotal() {
        return total;
    }

    /** The product's unit, e.g. "KG". */
    public String getReceiptId() {
        return receiptId;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Stores the array by reference, and null is accepted.
     */
    public void setSignature(byte[] signature) {
        this.signature = signature;
    }
}
