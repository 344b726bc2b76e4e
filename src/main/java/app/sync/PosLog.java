/*
 * Holds one log record and turns it into a JSON object whose keys are capitalised forms of the
 * field names. Most fields have getters and setters. idPosLog and posOrderDest are set only by the
 * full constructor and read only by toJson, so an object built with the empty constructor writes
 * them as 0.
 */
package app.sync;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PosLog {

    private int idPosLog;
    private String code;
    private Date date;
    private String email;
    private int status;
    private int payment;
    private int posOrder;
    private int posOrderDest;
    private int type;
    private double total;
    private double balance;
    private int idEnterprise;

    public PosLog() {
    }

    public double getBalance() {
        return balance;
    }

    public String getCode() {
        return code;
    }

    public Date getDate() {
        return date;
    }

    public String getEmail() {
        return email;
    }

    public int getIdEnterprise() {
        return idEnterprise;
    }

    public int getPayment() {
        return payment;
    }

    public int getPosOrder() {
        return posOrder;
    }

    public int getStatus() {
        return status;
    }

    public double getTotal() {
        return total;
    }

    public int getType() {
        return type;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setIdEnterprise(int idEnterprise) {
        this.idEnterprise = idEnterprise;
    }

    public void setPayment(int payment) {
        this.payment = payment;
    }

    public void setPosOrder(int posOrder) {
        this.posOrder = posOrder;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The date is written as year-month-day hours:minutes:seconds in the device's default time
     * zone. org.json's put removes a key when the value is null, so a null code, email or date
     * leaves that key out instead of writing a JSON null.
     */
    public JSONObject toJson() {

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        JSONObject json = new JSONObject();

        try {

            json.put("IdPOSLog", idPosLog);
            json.put("Code", code);
            json.put("Date", date != null ? dateFormat.format(date) : null);
            json.put("Email", email);
            json.put("Status", status);
            json.put("Payment", payment);
            json.put("PosOrder", posOrder);
            json.put("PosOrderDest", posOrderDest);
            json.put("Type", type);
            json.put("Total", total);
            json.put("Balance", balance);
            json.put("IdEnterprise", idEnterprise);

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return json;
    }

    /**
     * Sets every field, including the two that have no setter.
     */
    public PosLog(int idPosLog, String code, Date date, String email, int status, int payment, int posOrder, int posOrderDest, int type, double total, double balance, int idEnterprise) {
        this.idPosLog = idPosLog;
        this.code = code;
        this.date = date;
        this.email = email;
        this.status = status;
        this.payment = payment;
        this.posOrder = posOrder;
        this.posOrderDest = posOrderDest;
        this.type = type;
        this.total = total;
        this.balance = balance;
        this.idEnterprise = idEnterprise;
    }
}
