/*
 * Holds one payment line of an order: payment id, amount, paid and special flags, and two ids. It
 * writes these out as an org.json object with fixed key names.
 */
package app.sync;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderPayment {
    private int paymentId;
    private double value;
    private boolean paid;
    private boolean special;

    private int idPosOrderPayment;
    private int idPosOrder;

    public OrderPayment(int idPosOrderPayment, int paymentId, double value, int idPosOrder, boolean paid, boolean special) {
        this.idPosOrderPayment = idPosOrderPayment;
        this.paymentId = paymentId;
        this.value = value;
        this.idPosOrder=idPosOrder;
        this.paid = paid;
        this.special = special;
    }

    /**
     * Leaves every field at zero or false. The setters fill in the ids, the payment id and the
     * value, but no setter exists for the two flags.
     */
    public OrderPayment() {

    }


    public int getIdPosOrder() {
        return idPosOrder;
    }

    /**
     * Keys are written in this order, and paymentId goes under "Payment". org.json rejects a NaN
     * or infinite value with a JSONException, which is only printed. The returned object then
     * lacks Value and every key written after it.
     */
    public JSONObject toJson(){
        JSONObject jt = new JSONObject();
        try {
            jt.put("IdPosOrderPayment", idPosOrderPayment);
            jt.put("Payment", paymentId);
            jt.put("Value", value);
            jt.put("IdPosOrder", idPosOrder);
            jt.put("Paid", paid);
            jt.put("Special", special);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jt;
    }

    public int getPaymentId() {
        return paymentId;
    }

    public double getValue() {
        return value;
    }

    public boolean isPaid() {
        return paid;
    }

    public boolean isSpecial() {
        return special;
    }

    public void setIdPosOrder(int idPosOrder) {
        this.idPosOrder = idPosOrder;
    }

    public void setIdPosOrderPayment(int idPosOrderPayment) {
        this.idPosOrderPayment = idPosOrderPayment;
    }

    public void setPaymentId(int paymentId) {
        this.paymentId = paymentId;
    }

    public void setValue(double value) {
        this.value = value;
    }

    /**
     * Sets only the payment id and value; both ids stay 0 and both flags stay false.
     */
    public OrderPayment(int paymentId, double value) {
        this.paymentId = paymentId;
        this.value = value;
    }

}
