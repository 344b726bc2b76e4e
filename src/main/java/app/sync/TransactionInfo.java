package app.sync;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registro de transação.
 * Relaciona operação de pagamento com resultado.
 */
public class TransactionInfo implements Serializable {

    /**
     * Identificador da transação no PDV
     */
    private int idPosTransaction;

    /**
     * Forma de pagamento
     */
    private int payment;

    /**
     * Identificador da transação
     */
    private int idTransaction;

    /**
     * Identificador do PDV
     */
    private int idPos;

    /**
     * Construtor completo.
     * 
     * @param idPosTransaction ID PosTransaction
     * @param payment Código de pagamento
     * @param idTransaction ID da transação
     * @param idPos ID do PDV
     */
    public TransactionInfo(int idPosTransaction, int payment, int idTransaction, int idPos) {
        this.idPosTransaction = idPosTransaction;
        this.payment = payment;
        this.idTransaction = idTransaction;
        this.idPos = idPos;
    }

    /**
     * Retorna ID da operação realizada.
     * 
     * @return ID da operação.
     */
    public int getIdTransaction() {
        return idTransaction;
    }

    /**
     * Serializa para JSON.
     * 
     * @return JSONObject com dados do registro.
     */
    public JSONObject toJson() {
        // Keys are written with this exact capitalisation. On JSONException the partly filled
        // object is still returned.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("IdPosTransaction", idPosTransaction);
            jsonObject.put("Payment", payment);
            jsonObject.put("IdTransaction", idTransaction);
            jsonObject.put("IdPos", idPos);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Retorna forma de pagamento.
     * 
     * @return Código de pagamento.
     */
    public int getPayment() {
        return payment;
    }

    /**
     * Construtor simplificado.
     * 
     * @param payment Código de pagamento
     * @param idTransaction ID da transação
     */
    public TransactionInfo(int payment, int idTransaction) {
        // With this constructor idPosTransaction and idPos stay 0, so toJson writes 0 for both.
        this.payment = payment;
        this.idTransaction = idTransaction;
    }
}
