/*
 * Holds the identifiers and payment value of one Pix payment, and toJson writes all four fields
 * under PascalCase keys.
 */
package app.sync;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PixPayment implements Serializable {
    private int idPixTransaction;
    private int payment;
    private int idPosPixTransaction;
    private int idPos;

    /**
     * Arguments run idPosPixTransaction, payment, idPixTransaction, idPos, which is the order
     * toJson writes them in.
     */
    public PixPayment(int idPosPixTransaction, int payment, int idPixTransaction, int idPos)
    {
        this.idPosPixTransaction = idPosPixTransaction;
        this.payment = payment;
        this.idPixTransaction = idPixTransaction;
        this.idPos = idPos;
    }

    public int getIdPixTransaction()
    {
        return idPixTransaction;
    }

    public JSONObject toJson()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("IdPosPixTransaction", idPosPixTransaction);
            jsonObject.put("Payment", payment);
            jsonObject.put("IdPixTransaction", idPixTransaction);
            jsonObject.put("IdPos", idPos);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public int getPayment()
    {
        return payment;
    }

    /**
     * This constructor leaves idPosPixTransaction and idPos at 0, so toJson then writes 0 for
     * both.
     */
    public PixPayment(int payment, int idPixTransaction)
    {
        this.payment = payment;
        this.idPixTransaction = idPixTransaction;
    }
}
