package app.sync;

import java.util.ArrayList;

/**
 * Result of a TEF transaction. The constructor stores the given arrays and lists without copying,
 * and finished stays false until execute runs.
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

    public TransactionResponse(int code, String message, String authorizationCode, String receiptId, int installments, double fee, int itemCount, double amount, int status, String transactionId, int cardType, String receipt, byte[] signature, double total, int paymentMode, ArrayList<Limit> entries) {
        this.code = code;
        this.message = message;
        this.authorizationCode = authorizationCode;
        this.receiptId = receiptId;
        this.installments = installments;
        this.fee = fee;
        this.itemCount = itemCount;
        this.amount = amount;
        this.status = status;
        this.transactionId = transactionId;
        this.cardType = cardType;
        this.receipt = receipt;
        this.signature = signature;
        this.total = total;
        this.paymentMode = paymentMode;
        this.entries = entries;
    }

    public int getInstallments() {
        return installments;
    }

    public String getReceipt() {
        return receipt;
    }

    public int getItemCount() {
        return itemCount;
    }

    public int getStatus() {
        return status;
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

    public String getTransactionId() {
        return transactionId;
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
     * This is the same list passed to the constructor, or null if null was passed.
     */
    public ArrayList<Limit> getEntries() {
        return entries;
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
