/*
 * Holds one delivery order log step as mutable fields and turns it into a JSON object keyed by
 * column names. It is either built empty and filled through setters, or filled all at once by the
 * full constructor. toJson then reads every field. idPosOrderLog and emailContent have no setters,
 * so only that constructor can set them.
 */
package app.sync;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A POSOrdersLogs row: one step in the life of a delivery order (who, when, status and colour),
 * sent to the back office with its order.
 */
public class DeliveryLog {
    private int idPosOrderLog;
    private Date date;
    private String email;
    private String status;
    private String color;
    private int idPosOrder;
    private int idLog;
    private int idEnterprise;
    private String client;
    private int driver;
    private String saleOrder;
    private String emailContent;

    /**
     * An empty entry keeps ints at 0 and references null, so its JSON carries zero ids and leaves
     * out Date, Email and the other text keys.
     */
    public DeliveryLog() {
    }

    public DeliveryLog(int idPosOrderLog, Date date, String email, String status, String color, int idPosOrder, int idLog,
                       int idEnterprise, String client, int driver, String saleOrder, String emailContent) {
        this.idPosOrderLog = idPosOrderLog;
        this.date = date;
        this.email = email;
        this.status = status;
        this.color = color;
        this.idPosOrder = idPosOrder;
        this.idLog = idLog;
        this.idEnterprise = idEnterprise;
        this.client = client;
        this.driver = driver;
        this.saleOrder = saleOrder;
        this.emailContent = emailContent;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getIdPosOrder() {
        return idPosOrder;
    }

    public void setIdPosOrder(int idPosOrder) {
        this.idPosOrder = idPosOrder;
    }

    public int getIdLog() {
        return idLog;
    }

    public void setIdLog(int idLog) {
        this.idLog = idLog;
    }

    public int getIdEnterprise() {
        return idEnterprise;
    }

    public void setIdEnterprise(int idEnterprise) {
        this.idEnterprise = idEnterprise;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public int getDriver() {
        return driver;
    }

    public void setDriver(int driver) {
        this.driver = driver;
    }

    public String getSaleOrder() {
        return saleOrder;
    }

    public void setSaleOrder(String saleOrder) {
        this.saleOrder = saleOrder;
    }

    public JSONObject toJson() {

        // A new formatter is made on each call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared. It uses the default time zone and a 24-hour clock, so 2:05:09 pm
        // is written with the time 14:05:09.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        JSONObject json = new JSONObject();

        try {

            json.put("IdPOSOrderLog", idPosOrderLog);
            // org.json removes a key that is put with a null value. A missing date, like any null
            // string below, therefore leaves its key out instead of writing JSON null.
            json.put("Date", date != null ? dateFormat.format(date) : null);
            json.put("Email", email);
            json.put("Status", status);
            json.put("Color", color);
            json.put("IdPosOrder", idPosOrder);
            json.put("IdLog", idLog);
            json.put("IdEnterprise", idEnterprise);
            json.put("Client", client);
            json.put("Driver", driver);
            json.put("SaleOrder", saleOrder);
            json.put("EmailContent", emailContent);

        } catch (JSONException ex) {
            // On a JSONException the stack trace is printed and the partly filled object is still
            // returned, so the caller cannot tell it from a complete one.
            ex.printStackTrace();
        }
        return json;
    }
}
