/*
 * Serializable record of a Pix charge, with a toJson that writes it under the server's key names.
 * localId is reachable only through its getter and setter and is left out of toJson. pixPaymentId
 * and paymentDate have neither getter nor setter, so the full constructor is the only way to set
 * them and toJson is the only reader.
 */
package app.sync;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PixTransaction implements Serializable {

    private int localId;
    private int idPixTransaction;
    private int enterpriseId;
    private String chargeId;
    private String pixPaymentId;
    private Date creationDate;
    private Date paymentDate;
    private Date dueDate;
    private String description;
    private double value;
    private int status;
    private String location;
    /**
     * getQrCode and setQrCode pass the same array reference, and the array is written out with the
     * object when serialized.
     */
    private byte[] qrCode;
    private String brCode;
    private String pixKey;

    public String getBrCode() {
        return brCode;
    }

    public String getChargeId() {
        return chargeId;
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

    public int getEnterpriseId() {
        return enterpriseId;
    }

    public int getIdPixTransaction() {
        return idPixTransaction;
    }

    public String getPixKey() {
        return pixKey;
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

    /**
     * Dates use the pattern yyyy-MM-dd HH:mm:ss in the default time zone, with a new formatter on
     * each call, so no formatter is shared between calls. Null dates and null strings are passed
     * as null, which Android's org.json treats as removing the key, so those keys are absent. The
     * QR bytes go through ByteUtils.encode under QRCodeAlt, and location goes under
     * QRCodeLocation. If a put throws, the object is returned with only the keys written before
     * it; a NaN value stops after Description.
     */
    public JSONObject toJson() {
        final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("IdPixTransaction", idPixTransaction);
            jsonObject.put("ChargeId", chargeId);
            jsonObject.put("PixPaymentId", pixPaymentId);
            jsonObject.put("CreationDate", creationDate != null ? SIMPLE_DATE_FORMAT.format(creationDate) : null);
            jsonObject.put("PaymentDate", paymentDate != null ? SIMPLE_DATE_FORMAT.format(paymentDate) : null);
            jsonObject.put("DueDate", dueDate != null ? SIMPLE_DATE_FORMAT.format(dueDate) : null);
            jsonObject.put("Description", description);
            jsonObject.put("Value", value);
            jsonObject.put("Status", status);
            jsonObject.put("QRCodeLocation", location);
            jsonObject.put("QRCodeAlt", ByteUtils.encode(qrCode));
            jsonObject.put("BRCode", brCode);
            jsonObject.put("PixKey", pixKey);
            jsonObject.put("IdEnterprise", enterpriseId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public int getLocalId() {
        return localId;
    }

    public byte[] getQrCode() {
        return qrCode;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public void setBrCode(String brCode) {
        this.brCode = brCode;
    }

    public void setChargeId(String chargeId) {
        this.chargeId = chargeId;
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

    public void setEnterpriseId(int enterpriseId) {
        this.enterpriseId = enterpriseId;
    }

    public void setIdPixTransaction(int idPixTransaction) {
        this.idPixTransaction = idPixTransaction;
    }

    public void setPixKey(String pixKey) {
        this.pixKey = pixKey;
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

    /**
     * Takes fourteen positional arguments with enterpriseId last, unlike the field order. It does
     * not set localId, which stays 0 until setLocalId is called.
     */
    public PixTransaction(int idPixTransaction,
                          String chargeId,
                          String pixPaymentId,
                          Date creationDate,
                          Date paymentDate,
                          Date dueDate,
                          String description,
                          double value,
                          int status,
                          String location,
                          byte[] qrCode,
                          String brCode,
                          String pixKey,
                          int enterpriseId) {
        this.idPixTransaction = idPixTransaction;
        this.chargeId = chargeId;
        this.pixPaymentId = pixPaymentId;
        this.creationDate = creationDate;
        this.paymentDate = paymentDate;
        this.dueDate = dueDate;
        this.description = description;
        this.value = value;
        this.status = status;
        this.location = location;
        this.qrCode = qrCode;
        this.brCode = brCode;
        this.pixKey = pixKey;
        this.enterpriseId = enterpriseId;
    }

    /**
     * Leaves every field at its default. pixPaymentId and paymentDate then stay null for the
     * object's whole life, so toJson omits them.
     */
    public PixTransaction() {
    }
}
