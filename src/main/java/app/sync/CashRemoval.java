/*
 * Holds one cash removal record, fixed at construction, and turns it into a JSON object whose keys
 * are the field names in PascalCase. The class has no getters, so toJson is the only way its
 * values are read back out.
 */
package app.sync;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CashRemoval {

    private int idRemoval;
    private int payment;
    private double value;
    private String justification;
    private Date date;
    private int idUser;
    private int idEnterprise;
    private int idCash;

    public CashRemoval(int idRemoval, int payment, double value, String justification, Date date, int idUser, int idEnterprise, int idCash) {
        this.idRemoval = idRemoval;
        this.payment = payment;
        this.value = value;
        this.justification = justification;
        this.date = date;
        this.idUser = idUser;
        this.idEnterprise = idEnterprise;
        this.idCash = idCash;
    }
    
    public JSONObject toJson () {
        
        // A new formatter is made on each call because SimpleDateFormat keeps mutable state. It
        // formats in the device's default time zone, so a time of 2:07:09 PM prints as 14:07:09.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
        JSONObject json = new JSONObject();
        
        try {
            
            json.put("IdRemoval", idRemoval);
            json.put("Payment", payment);
            json.put("Value", value);
            json.put("Justification", justification);
            
            // When date is null, the ternary yields null, and put with a null value removes the
            // key, so the object has no Date entry rather than a JSON null.
            json.put("Date", date != null ? df.format(date) : null);
            
            json.put("IdUser", idUser);
            json.put("IdEnterprise", idEnterprise);
            json.put("IdCash", idCash);
            
        } catch (JSONException ex) {
            ex.printStackTrace();
        }    
        
        return json;
    }

}
