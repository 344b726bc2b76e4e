/*
 * Mutable holder for one payment's data: item list, method, authorization and transaction ids, Pix
 * fields, amounts, status flags, terminal and installment counts, and the item's grid position. It
 * does no computation or validation. Every field starts at its Java default (null, 0, 0.0 or
 * false) and changes only through its setter, so readers must cope with values that were never
 * set.
 */
package app.sync;

import java.util.ArrayList;

public class PaymentDetails {

    /**
     * Shared by reference: setItems stores the caller's list and getItems returns that same list,
     * so edits made by either side alter this object. The list is null until setItems is called.
     */
    private ArrayList<String> items;
    private int quantity;
    private String paymentMethod;
    private String authCode;
    private String transactionId;
    private String receiptUrl;
    private String pixKey;
    private String customerName;
    private String qrCode;
    /**
     * The amounts are independent doubles. Nothing here ties total, change and discount together,
     * so the caller must keep them consistent.
     */
    private double total;
    private double change;
    private double discount;
    /**
     * status is a plain int with no defined values in this class, and it is 0 until setStatus is
     * called.
     */
    private int status;
    private int terminalId;
    private int installmentCount;
    private int sequence;
    /**
     * The four state flags are separate booleans with no rule linking them, so approved and
     * cancelled, for example, can both be true at once.
     */
    private boolean refunded;
    private boolean cancelled;
    private boolean approved;
    private boolean paid;

    public void setPixKey(String pixKey) {
        this.pixKey = pixKey;
    }
    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }
    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }
    public void setRefunded(boolean refunded) {
        this.refunded = refunded;
    }
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
    public void setApproved(boolean approved) {
        this.approved = approved;
    }
    public void setPaid(boolean paid) {
        this.paid = paid;
    }
    public void setTotal(double total) {
        this.total = total;
    }
    public void setChange(double change) {
        this.change = change;
    }
    public void setDiscount(double discount) {
        this.discount = discount;
    }
    public void setStatus(int status) {
        this.status = status;
    }
    public void setTerminalId(int terminalId) {
        this.terminalId = terminalId;
    }
    public void setInstallmentCount(int installmentCount) {
        this.installmentCount = installmentCount;
    }
    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public ArrayList<String> getItems() {
        return items;
    }
    public int getQuantity() {
        return quantity;
    }
    public String getPaymentMethod() {
        return paymentMethod;
    }
    public String getAuthCode() {
        return authCode;
    }
    public String getTransactionId() {
        return transactionId;
    }
    public String getReceiptUrl() {
        return receiptUrl;
    }
    public String getPixKey() {
        return pixKey;
    }
    public String getCustomerName() {
        return customerName;
    }
    public String getQrCode() {
        return qrCode;
    }
    public double getTotal() {
        return total;
    }
    public double getChange() {
        return change;
    }
    public double getDiscount() {
        return discount;
    }
    public int getStatus() {
        return status;
    }    
    public int getTerminalId() {
        return terminalId;
    }
    public int getInstallmentCount() {
        return installmentCount;
    }
    public int getSequence() {
        return sequence;
    }
    public boolean isRefunded() {
        return refunded;
    } 
    public boolean isCancelled() {
        return cancelled;
    }
    public boolean isApproved() {
        return approved;
    }
    public boolean isPaid() {
        return paid;
    }

    public void setItems(ArrayList<String> items) {
        this.items = items;
    }
    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }
    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }
    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
    public void setReceiptUrl(String receiptUrl) {
        this.receiptUrl = receiptUrl;
    }    

    /**
     * Declared apart from the other fields, but it belongs to the same bean and starts at 0.
     */
    private int position;

    /** The item's position in the products screen's grid, whose tile shows its running total. */
    public void setPosition(int position) {
        this.position = position;
    }
    /**
     * Reads the value stored by setPosition. The two names differ, so search for both when tracing
     * where the position is used.
     */
    public int getItemPosition() {
        return position;
    }

}
