/*
 * Carries one Pix charge as PixPaymentTask builds it from an API response: ids, dates, amount,
 * status, location, and the QR image and BR code fetched for it. Status is a plain int; the values
 * PixPaymentTask stores come from ChargeStatus.getCode(). The Date and byte[] accessors pass
 * references through as they are, so a caller that changes one changes the charge.
 */
package app.sync;

import java.util.Date;

public class PixCharge {

    private String txid;
    private String endToEndId;
    private Date creationDate;
    private Date paymentDate;
    private Date dueDate;
    private String description;
    private double value;
    /**
     * Defaults to 0, which is the code of ChargeStatus.Active, so a charge whose status was never
     * set reads as active.
     */
    private int status;
    private String location;
    private byte[] qrCode;
    private String brCode;
    private String pixKey;

    /**
     * Maps each state to a fixed int code from 0 to 4, and the int, not the enum, is what gets
     * stored. Reordering the constants does not change stored values, while changing a code does.
     */
    public enum ChargeStatus {
        Active(0),
        Cancelled(1),
        ToCancel(2),
        Paid(3),
        Concluded(4);

        private final int code;

        ChargeStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public String getBrCode() {
        return brCode;
    }

    public String getTxid() {
        return txid;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public String getDescription() {
        return description;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public String getPixKey() {
        return pixKey;
    }

    public Date getPaymentDate() {
        return paymentDate;
    }

    public String getEndToEndId() {
        return endToEndId;
    }

    public byte[] getQrCode() {
        return qrCode;
    }

    public String getLocation() {
        return location;
    }

    public int getStatus() {
        return status;
    }

    public double getValue() {
        return value;
    }

    public void setBrCode(String brCode) {
        this.brCode = brCode;
    }

    public void setTxid(String txid) {
        this.txid = txid;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public void setPixKey(String pixKey) {
        this.pixKey = pixKey;
    }

    public void setPaymentDate(Date paymentDate) {
        this.paymentDate = paymentDate;
    }

    public void setEndToEndId(String endToEndId) {
        this.endToEndId = endToEndId;
    }

    public void setQrCode(byte[] qrCode) {
        this.qrCode = qrCode;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
