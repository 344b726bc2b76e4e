/*
 * Groups one order with its products, payments and delivery logs and serializes them together:
 * toJson nests the order's own JSON under POSOrder and turns each list, in its stored order, into
 * an array of each element's toJson output.
 */
package app.sync;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PosOrderBundle {

    private PosOrder order;
    private ArrayList<PosOrderProduct> products;
    private ArrayList<OrderPayment> payments;
    private ArrayList<DeliveryLog> logs;

    /**
     * All four arguments are kept by reference and must be non-null; a null one makes toJson throw
     * NullPointerException, which its JSONException catch does not handle.
     */
    public PosOrderBundle(PosOrder order, ArrayList<PosOrderProduct> products, ArrayList<OrderPayment> payments, ArrayList<DeliveryLog> logs) {

        this.order = order;
        this.products = products;
        this.payments = payments;
        this.logs = logs;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {

            json.put("POSOrder", this.order.toJson());
            JSONArray productsJSON = new JSONArray();
            // An empty list still produces its key, holding an empty array.
            for (int i = 0; i < products.size(); i++) {
                productsJSON.put(products.get(i).toJson());
            }
            json.put("POSOrderProducts", productsJSON);

            JSONArray paymentsJSON = new JSONArray();
            for (int i = 0; i < payments.size(); i++) {
                paymentsJSON.put(payments.get(i).toJson());
            }
            json.put("POSOrderPayments", paymentsJSON);

            JSONArray logsJSON = new JSONArray();
            for (int i = 0; i < logs.size(); i++) {
                logsJSON.put(logs.get(i).toJson());
            }
            json.put("POSOrderLogs", logsJSON);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
