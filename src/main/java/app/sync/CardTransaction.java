/*
 * Holds one card payment's data as plain fields and turns it into a JSONObject for sending. Fields
 * are filled either by the full constructor or by the no-argument constructor followed by setters.
 * idTransaction has no setter, so only the full constructor can give it a value other than 0.
 * toJson is the only place that reads all fields together, and its key names, not the field names,
 * are what the receiving side sees.
 */
package app.sync;

import org.json.JSONException;
import org.json.JSONObject;

public class CardTransaction {

    private int idTransaction;
    /**
     * Serialized under the key "IdEnterprise", not under its field name.
     */
    private int enterpriseId;
    private int status;

    private String itk;
    private String aid;
    private String cardBrand; //Bandeira do Cartão
    private String pinPad;
    private String certAuth;
    /**
     * Written to JSON as a number; a NaN or infinite value makes JSONObject.put throw a
     * JSONException.
     */
    private double amount; //Valor da Transação
    private String atk;
    private String cardNumber; //Número do Cartão
    private String date; //Data da Transação
    private String code;
    private String arqc;
    private String responseCode; //Código de Resposta

    public void setEnterpriseId(int enterpriseId) {
        this.enterpriseId = enterpriseId;
    }

    public void setPinPad(String pinPad) {
        this.pinPad = pinPad;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getAid() {
        return aid;
    }

    public String getArqc() {
        return arqc;
    }

    public String getAtk() {
        return atk;
    }

    public double getAmount() {
        return amount;
    }

    public String getCardBrand() {
        return cardBrand;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCertAuth() {
        return certAuth;
    }

    public String getCode() {
        return code;
    }

    public String getDate() {
        return date;
    }

    public String getItk() {
        return itk;
    }

    public int getEnterpriseId() {
        return enterpriseId;
    }

    public int getIdTransaction() {
        return idTransaction;
    }

    /**
     * Builds a new object on each call, one key per field, in the same order as the full
     * constructor's arguments. Android's org.json removes a key whose value is null, so unset
     * String fields are absent rather than written as JSON null. If a put throws, the stack trace
     * is printed and the object is returned with only the keys added before the failure: a NaN
     * amount leaves IdTransaction through CertAuth and stops before Amount.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("IdTransaction", idTransaction);
            jsonObject.put("ITK", itk);
            jsonObject.put("AID", aid);
            jsonObject.put("CardBrand", cardBrand);
            jsonObject.put("PinPad", pinPad);
            jsonObject.put("CertAuth", certAuth);
            jsonObject.put("Amount", amount);
            jsonObject.put("IdEnterprise", enterpriseId);
            jsonObject.put("Status", status);
            jsonObject.put("ATK", atk);
            jsonObject.put("CardNumber", cardNumber);
            jsonObject.put("Date", date);
            jsonObject.put("Code", code);
            jsonObject.put("ARQC", arqc);
            jsonObject.put("ResponseCode", responseCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public String getPinPad() {
        return pinPad;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public int getStatus() {
        return status;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public void setArqc(String arqc) {
        this.arqc = arqc;
    }

    public void setAtk(String atk) {
        this.atk = atk;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setCardBrand(String cardBrand) {
        this.cardBrand = cardBrand;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setCertAuth(String certAuth) {
        this.certAuth = certAuth;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setItk(String itk) {
        this.itk = itk;
    }

    /**
     * Takes fifteen positional arguments, many of them adjacent Strings, so the compiler cannot
     * catch two swapped Strings. Callers must keep this exact order.
     */
    public CardTransaction(int idTransaction, String itk, String aid, String cardBrand, String pinPad, String certAuth, double amount, int enterpriseId, int status, String atk, String cardNumber, String date, String code, String arqc, String responseCode) {
        this.idTransaction = idTransaction;
        this.itk = itk;
        this.aid = aid;
        this.cardBrand = cardBrand;
        this.pinPad = pinPad;
        this.certAuth = certAuth;
        this.amount = amount;
        this.enterpriseId = enterpriseId;
        this.status = status;
        this.atk = atk;
        this.cardNumber = cardNumber;
        this.date = date;
        this.code = code;
        this.arqc = arqc;
        this.responseCode = responseCode;
    }

    /**
     * Leaves every field at its Java default (0, 0.0 or null) until the setters fill it;
     * idTransaction stays 0.
     */
    public CardTransaction() {
    }
}
