/*
 * Records a cash supply entry with its amount, justification, date and user, enterprise and cash
 * ids. toJson is its only behaviour and mirrors Order's format, with each field under a
 * capitalized key. Unlike Order and PosPayment it is not Serializable.
 */
package app.sync;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Supply {
    private int idSupply;
    private int payment;
    private double value;
    private String justification;
    private Date date;
    private int idUser;
    private int idEnterprise;
    private int idCash;

    public Supply(int idSupply, int payment, double value, String justification, Date date,
                  int idUser, int idEnterprise, int idCash) {
        this.idSupply = idSupply;
        this.payment = payment;
        this.value = value;
        this.justification = justification;
        this.date = date;
        this.idUser = idUser;
        this.idEnterprise = idEnterprise;
        this.idCash = idCash;
    }

    /**
     * The date is written as "yyyy-MM-dd HH:mm:ss" in the default time zone. A null date or
     * justification drops its key, because org.json removes a key put with null.
     */
    public JSONObject toJson() {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        JSONObject json = new JSONObject();

        try {
            json.put("IdSupply", idSupply);
            json.put("Payment", payment);
            json.put("Value", value);
            json.put("Justification", justification);
            json.put("Date", date != null ? format.format(date) : null);
            json.put("IdUser", idUser);
            json.put("IdEnterprise", idEnterprise);
            json.put("IdCash", idCash);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
