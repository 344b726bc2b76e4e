/*
 * Describes a sale: its header data, the client's address, money totals, authorization data, and
 * lists of payments, items, references and adjustments. It is filled either by the full
 * constructor or, after the empty constructor, field by field through setters. toJson flattens
 * only the scalar fields into a JSONObject with fixed keys. The lists are held by reference, and
 * no setter or getter copies them. Balance, discount, addition and observations have getters but
 * no setters, so only the full constructor gives them a value other than zero or null.
 */
package app.sync;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SaleDocument implements Serializable {

    private int idPos;
    private int series;
    private String code;
    private String client;
    private String clientDescription;
    private String taxNumber;
    private Date date;
    private String address;
    private String neighborhood;
    private String city;
    private String zipCode;
    private String state;
    private String doorNumber;
    private String complement;
    /**
     * Kept as a long and written to JSON as a number, not as text.
     */
    private long cityCode;
    private int payment;
    private double total;
    private double paid;
    /**
     * Like discount and addition, only the full constructor sets it, and nothing here derives it
     * from total and paid, so callers must pass consistent values.
     */
    private double balance;
    private double discount;
    private double addition;
    private int cfop;
    /**
     * Stored and serialized as given under "XML"; this class neither parses nor checks it.
     */
    private String xml;
    private Date authorizationDate;
    private String protocolNumber;
    private Date protocolDate;
    private int status;
    private int type;
    private String posKey;
    /**
     * It has a getter and a JSON key but no setter, so a document built with the empty constructor
     * always serializes without "Observations".
     */
    private String observations;
    private int idEnterprise;

    /**
     * The empty constructor leaves these four lists null until their setters run, and toJson
     * writes none of them, so the JSON carries only the header.
     */
    private ArrayList<PosPayment> payments;
    private ArrayList<SaleItem> items;
    private ArrayList<TransactionInfo> references;
    private ArrayList<PixPayment> adjustments;

    /**
     * Not the access key (that is posKey) but the SEFAZ rejection of a sale kept despite it (539,
     * a duplicate under another key), which PaymentProcessor raises once the sale is stored.
     */
    private String accessKey;
    /**
     * Set only through setValid, and not part of toJson, so the flag does not travel with the
     * JSON.
     */
    private boolean valid;

    /**
     * Leaves every reference field null, every number at zero and valid false, and callers then
     * fill the fields they need through setters.
     */
    public SaleDocument() {}

    public Date getProtocolDate() {
        return protocolDate;
    }

    public String getProtocolNumber() {
        return protocolNumber;
    }

    public int getSeries() {
        return series;
    }

    public String getState() {
        return state;
    }

    public int getStatus() {
        return status;
    }

    public String getTaxNumber() {
        return taxNumber;
    }

    public double getTotal() {
        return total;
    }

    public int getType() {
        return type;
    }

    public String getXml() {
        return xml;
    }

    public String getZipCode() {
        return zipCode;
    }

    /**
     * False until setValid(true), since neither constructor sets it.
     */
    public boolean isValid() {
        return valid;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAuthorizationDate(Date authorizationDate) {
        this.authorizationDate = authorizationDate;
    }

    public void setCfop(int cfop) {
        this.cfop = cfop;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCityCode(long cityCode) {
        this.cityCode = cityCode;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public void setClientDescription(String clientDescription) {
        this.clientDescription = clientDescription;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setComplement(String complement) {
        this.complement = complement;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDoorNumber(String doorNumber) {
        this.doorNumber = doorNumber;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    /**
     * idEnterprise has no getter, and only toJson reads it, as "IdEnterprise".
     */
    public void setIdEnterprise(int idEnterprise) {
        this.idEnterprise = idEnterprise;
    }

    public void setIdPos(int idPos) {
        this.idPos = idPos;
    }

    public void setNeighborhood(String neighborhood) {
        this.neighborhood = neighborhood;
    }

    public double getAddition() {
        return addition;
    }

    /**
     * Keeps the caller's list itself, so later adds or removes on it show up in getItems.
     */
    public void setItems(ArrayList<SaleItem> items) {
        this.items = items;
    }

    public String getAddress() {
        return address;
    }

    public void setAdjustments(ArrayList<PixPayment> adjustments) {
        this.adjustments = adjustments;
    }

    public Date getAuthorizationDate() {
        return authorizationDate;
    }

    public void setPayments(ArrayList<PosPayment> payments) {
        this.payments = payments;
    }

    public double getBalance() {
        return balance;
    }

    public void setReferences(ArrayList<TransactionInfo> references) {
        this.references = references;
    }

    public int getCfop() {
        return cfop;
    }

    public void setPaid(double paid) {
        this.paid = paid;
    }

    public String getCity() {
        return city;
    }

    public void setPayment(int payment) {
        this.payment = payment;
    }

    public long getCityCode() {
        return cityCode;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getClient() {
        return client;
    }

    public void setPosKey(String posKey) {
        this.posKey = posKey;
    }

    public String getClientDescription() {
        return clientDescription;
    }

    public void setProtocolDate(Date protocolDate) {
        this.protocolDate = protocolDate;
    }

    public String getCode() {
        return code;
    }

    public void setProtocolNumber(String protocolNumber) {
        this.protocolNumber = protocolNumber;
    }

    public String getComplement() {
        return complement;
    }

    public void setSeries(int series) {
        this.series = series;
    }

    public Date getDate() {
        return date;
    }

    public void setState(String state) {
        this.state = state;
    }

    public double getDiscount() {
        return discount;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDoorNumber() {
        return doorNumber;
    }

    public void setTaxNumber(String taxNumber) {
        this.taxNumber = taxNumber;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public int getIdPos() {
        return idPos;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Builds a flat JSONObject of up to 31 scalar fields under fixed capitalized keys, and leaves
     * out the lists, accessKey and valid.
     */
    public JSONObject toJson() {
        // A formatter local to the call keeps SimpleDateFormat, which is not thread-safe, out of
        // shared use, and the output uses the default time zone.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        JSONObject object = new JSONObject();
        try {
            object.put("IdPos", idPos);
            object.put("Series", series);
            // A null value removes the key in org.json, so any null string field, such as code, is
            // absent from the result instead of present as null.
            object.put("Code", code);
            object.put("Client", client);
            object.put("ClientDescription", clientDescription);
            object.put("TaxNumber", taxNumber);
            // All three dates follow one rule: null leaves the key out, and otherwise the
            // formatted text is stored.
            object.put("Date", date != null ? dateFormat.format(date) : null);
            object.put("Address", address);
            object.put("Neighborhood", neighborhood);
            object.put("City", city);
            object.put("ZipCode", zipCode);
            object.put("State", state);
            object.put("DoorNumber", doorNumber);
            object.put("Complement", complement);
            object.put("CityCode", cityCode);
            object.put("Payment", payment);
            // put with a double throws JSONException for NaN or infinity, e.g. a total of 0.0/0.0
            // stops the fill at this key.
            object.put("Total", total);
            object.put("Paid", paid);
            object.put("Balance", balance);
            object.put("Discount", discount);
            object.put("Addition", addition);
            object.put("CFOP", cfop);
            object.put("XML", xml);
            object.put("AuthorizationDate", authorizationDate != null ? dateFormat.format(authorizationDate) : null);
            object.put("ProtocolNumber", protocolNumber);
            object.put("ProtocolDate", protocolDate != null ? dateFormat.format(protocolDate) : null);
            object.put("Status", status);
            object.put("Type", type);
            object.put("PosKey", posKey);
            object.put("Observations", observations);
            object.put("IdEnterprise", idEnterprise);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public String getNeighborhood() {
        return neighborhood;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getObservations() {
        return observations;
    }

    /**
     * Returns the stored list itself, or null if none was set, and changes made through it alter
     * this document.
     */
    public ArrayList<SaleItem> getItems() {
        return items;
    }

    public ArrayList<PixPayment> getAdjustments() {
        return adjustments;
    }

    public ArrayList<PosPayment> getPayments() {
        return payments;
    }

    public ArrayList<TransactionInfo> getReferences() {
        return references;
    }

    public double getPaid() {
        return paid;
    }

    public int getPayment() {
        return payment;
    }

    public String getPosKey() {
        return posKey;
    }

    /**
     * Assigns every field except accessKey and valid, which stay null and false, and keeps the
     * lists as passed, without copying them.
     */
    public SaleDocument(int idPos, int series, String code, String client, String clientDescription, String taxNumber, Date date, String address, String neighborhood, String city, String zipCode, String state, String doorNumber, String complement, long cityCode, int payment, double total, double paid, double balance, double discount, double addition, int cfop, String xml, Date authorizationDate, String protocolNumber, Date protocolDate, int status, int type, String posKey, String observations, int idEnterprise, ArrayList<PosPayment> payments, ArrayList<SaleItem> items, ArrayList<TransactionInfo> references, ArrayList<PixPayment> adjustments) {
        this.idPos = idPos;
        this.series = series;
        this.code = code;
        this.client = client;
        this.clientDescription = clientDescription;
        this.taxNumber = taxNumber;
        this.date = date;
        this.address = address;
        this.neighborhood = neighborhood;
        this.city = city;
        this.zipCode = zipCode;
        this.state = state;
        this.doorNumber = doorNumber;
        this.complement = complement;
        this.cityCode = cityCode;
        this.payment = payment;
        this.total = total;
        this.paid = paid;
        this.balance = balance;
        this.discount = discount;
        this.addition = addition;
        this.cfop = cfop;
        this.xml = xml;
        this.authorizationDate = authorizationDate;
        this.protocolNumber = protocolNumber;
        this.protocolDate = protocolDate;
        this.status = status;
        this.type = type;
        this.posKey = posKey;
        this.observations = observations;
        this.idEnterprise = idEnterprise;
        this.payments = payments;
        this.items = items;
        this.references = references;
        this.adjustments = adjustments;
    }
}
