/*
 * Holds one cash register session (value, status, user, enterprise, open and close dates, payment)
 * in mutable fields and turns it into a JSONObject through toJson. It carries two integer
 * identifiers whose accessors cross names: getIdCash, setIdCash and the "IdCash" key use field
 * cashId, while getCashId, setCashId and the "CashId" key use field idCash.
 */
package app.sync;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CashRecord {

    /**
     * Read and written through getIdCash and setIdCash, serialized as "IdCash", and taken from the
     * full constructor's first argument.
     */
    private int cashId;
    private double value;
    private boolean cashStatus;
    private int idUser;
    private int idEnterprise;
    private Date openDate;
    private Date closeDate;
    private int payment;
    /**
     * Read and written through getCashId and setCashId, serialized as "CashId", and taken from the
     * full constructor's last argument.
     */
    private int idCash;

    public CashRecord() {
    }

    public int getCashId() {
        return idCash;
    }

    public Date getCloseDate() {
        return closeDate;
    }

    public int getIdCash() {
        return cashId;
    }

    public int getIdEnterprise() {
        return idEnterprise;
    }

    public int getIdUser() {
        return idUser;
    }

    public JSONObject toJson() {
        // Each call makes its own formatter because SimpleDateFormat is not thread-safe, and dates
        // come out in the device's default time zone.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        JSONObject object = new JSONObject();
        try {
            object.put("IdCash", cashId);
            object.put("Value", value);
            object.put("CashStatus", cashStatus);
            object.put("IdUser", idUser);
            object.put("IdEnterprise", idEnterprise);
            // In org.json, putting null removes the key, so an unset date leaves "OpenDate" out of
            // the object instead of writing null.
            object.put("OpenDate", openDate != null ? dateFormat.format(openDate) : null);
            object.put("CloseDate", closeDate != null ? dateFormat.format(closeDate) : null);
            object.put("Payment", payment);
            object.put("CashId", idCash);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public Date getOpenDate() {
        return openDate;
    }

    public int getPayment() {
        return payment;
    }

    public double getValue() {
        return value;
    }

    public boolean isCashStatus() {
        return cashStatus;
    }

    public void setCashId(int cashId) {
        this.idCash = cashId;
    }

    public void setCashStatus(boolean cashStatus) {
        this.cashStatus = cashStatus;
    }

    public void setCloseDate(Date closeDate) {
        this.closeDate = closeDate;
    }

    public void setIdCash(int idCash) {
        this.cashId = idCash;
    }

    public void setIdEnterprise(int idEnterprise) {
        this.idEnterprise = idEnterprise;
    }

    public void setIdUser(int idUser) {
        this.idUser = idUser;
    }

    public void setOpenDate(Date openDate) {
        this.openDate = openDate;
    }

    public void setPayment(int payment) {
        this.payment = payment;
    }

    public void setValue(double value) {
        this.value = value;
    }

    /**
     * Example: new CashRecord(5, ..., 9) makes getIdCash() return 5 and getCashId() return 9.
     */
    public CashRecord(int cashId, double value, boolean cashStatus, int idUser, int idEnterprise, Date openDate, Date closeDate, int payment, int idCash) {
        this.cashId = cashId;
        this.value = value;
        this.cashStatus = cashStatus;
        this.idUser = idUser;
        this.idEnterprise = idEnterprise;
        this.openDate = openDate;
        this.closeDate = closeDate;
        this.payment = payment;
        this.idCash = idCash;
    }
}
