/*
 * Holds one payment on a point-of-sale record: payment type, value and two ids. toJson writes all
 * four fields, and a JSONException, as from a NaN or infinite value, is caught and returns the
 * keys written so far.
 */
package app.sync;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PosPayment implements Serializable {
    private int idPosPayment;
    private int payment;
    private double value;
    private int idPos;

    /**
     * Leaves every field at zero.
     */
    public PosPayment( ) {}

    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("IdPosPayment", idPosPayment);
            json.put("Payment", payment);
            json.put("Value", value);
            json.put("IdPos", idPos);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    public int getPayment() {
        return payment;
    }

    public double getValue() {
        return value;
    }

    public void setPayment(int payment) {
        this.payment = payment;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public PosPayment(int idPosPayment, int payment, double value, int idPos) {
        this.idPosPayment = idPosPayment;
        this.payment = payment;
        this.value = value;
        this.idPos = idPos;
    }

    /**
     * Leaves idPosPayment and idPos at zero, and toJson still writes those zeros.
     */
    public PosPayment(int payment, double value) {
        this.payment = payment;
        this.value = value;
    }
}
