/*
 * Models an order with its supplier, delivery address, payment and totals fields, and an optional
 * list of products. It is filled either through the all-fields constructor or through the
 * no-argument constructor followed by setters. toJson flattens the scalar fields into a JSONObject
 * with capitalized keys for sending elsewhere. Serializable lets an Order travel as a
 * Java-serialized object, items included.
 */
package app.sync;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serialization also writes items, so each OrderProduct in the list must be serializable or
 * writing the Order fails.
 */
public class Order implements Serializable {
    private int idOrder;
    private String code;
    private String supplier;
    private String supplierDescription;
    private String taxNumber;
    /**
     * May be null; toJson then leaves out the Date key.
     */
    private Date date;
    private String address;
    private String neighborhood;
    private String city;
    /**
     * A String here, so leading zeros and formatting are kept as given.
     */
    private String zipCode;
    private String state;
    private String doorNumber;
    private String complement;
    /**
     * A long, while the other numeric codes are ints.
     */
    private long cityCode;
    private int payment;
    private int orderStatus;
    private int tribute;
    /**
     * Amounts are doubles; nothing here keeps total, paid and balance consistent with each other
     * or with the items.
     */
    private double discount;
    private double addition;
    private double total;
    private double paid;
    private double balance;
    private String internalObservations;
    private String externalObservations;
    private double discountUser;
    private double discountUserPercentage;
    private double additionUser;
    private double additionUserPercentage;
    private int status;
    private int idEnterprise;
    /**
     * Never written by toJson, so the products travel only through Java serialization or getItems.
     */
    private ArrayList<OrderProduct> items;

    /**
     * Leaves numbers at zero, strings, date and items null until setters run.
     */
    public Order() {
    }

    public String getSupplierDescription() {
        return supplierDescription;
    }

    public String getTaxNumber() {
        return taxNumber;
    }

    public double getTotal() {
        return total;
    }

    public int getTribute() {
        return tribute;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setAddition(double addition) {
        this.addition = addition;
    }

    public void setAdditionUser(double additionUser) {
        this.additionUser = additionUser;
    }

    public void setAdditionUserPercentage(double additionUserPercentage) {
        this.additionUserPercentage = additionUserPercentage;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCityCode(long cityCode) {
        this.cityCode = cityCode;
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

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public void setDiscountUser(double discountUser) {
        this.discountUser = discountUser;
    }

    public void setDiscountUserPercentage(double discountUserPercentage) {
        this.discountUserPercentage = discountUserPercentage;
    }

    public void setDoorNumber(String doorNumber) {
        this.doorNumber = doorNumber;
    }

    public void setExternalObservations(String externalObservations) {
        this.externalObservations = externalObservations;
    }

    public void setIdEnterprise(int idEnterprise) {
        this.idEnterprise = idEnterprise;
    }

    public void setIdOrder(int idOrder) {
        this.idOrder = idOrder;
    }

    public void setInternalObservations(String internalObservations) {
        this.internalObservations = internalObservations;
    }

    public void setNeighborhood(String neighborhood) {
        this.neighborhood = neighborhood;
    }

    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

    public void setPaid(double paid) {
        this.paid = paid;
    }

    public double getAddition() {
        return addition;
    }

    public void setPayment(int payment) {
        this.payment = payment;
    }

    public double getAdditionUser() {
        return additionUser;
    }

    /**
     * Stores the caller's list itself; later changes to that list show through getItems.
     */
    public void setItems(ArrayList<OrderProduct> items) {
        this.items = items;
    }

    public double getAdditionUserPercentage() {
        return additionUserPercentage;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getAddress() {
        return address;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public double getBalance() {
        return balance;
    }

    public void setSupplier(String supplier) {
        this.supplier = supplier;
    }

    public String getCity() {
        return city;
    }

    public void setSupplierDescription(String supplierDescription) {
        this.supplierDescription = supplierDescription;
    }

    public long getCityCode() {
        return cityCode;
    }

    public void setTaxNumber(String taxNumber) {
        this.taxNumber = taxNumber;
    }

    public String getCode() {
        return code;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public String getComplement() {
        return complement;
    }

    public void setTribute(int tribute) {
        this.tribute = tribute;
    }

    public Date getDate() {
        return date;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public double getDiscount() {
        return discount;
    }

    public double getDiscountUser() {
        return discountUser;
    }

    public double getDiscountUserPercentage() {
        return discountUserPercentage;
    }

    public String getDoorNumber() {
        return doorNumber;
    }

    public String getExternalObservations() {
        return externalObservations;
    }

    public int getIdOrder() {
        return idOrder;
    }

    public String getInternalObservations() {
        return internalObservations;
    }

    /**
     * Puts every scalar field in the object but not items. In org.json, putting a null value
     * removes the key, so null strings and a null date leave their keys out rather than writing
     * JSON null.
     */
    public JSONObject toJson() {
        // A new formatter is built on each call, so no formatter state is shared between calls. It
        // uses the device's default time zone and gives no offset in the text.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        JSONObject json = new JSONObject();

        try {
            json.put("IdOrder", idOrder);
            json.put("Code", code);
            json.put("Supplier", supplier);
            json.put("SupplierDescription", supplierDescription);
            json.put("TaxNumber", taxNumber);
            json.put("Date", date != null ? format.format(date) : null);
            json.put("Address", address);
            json.put("Neighborhood", neighborhood);
            json.put("City", city);
            json.put("ZipCode", zipCode);
            json.put("State", state);
            json.put("DoorNumber", doorNumber);
            json.put("Complement", complement);
            json.put("CityCode", cityCode);
            json.put("Payment", payment);
            json.put("OrderStatus", orderStatus);
            json.put("Tribute", tribute);
            // put with a double throws JSONException for NaN or infinity; the catch then returns
            // the object holding only the keys written so far.
            json.put("Discount", discount);
            json.put("Addition", addition);
            json.put("Total", total);
            json.put("Paid", paid);
            json.put("Balance", balance);
            json.put("InternalObservations", internalObservations);
            json.put("ExternalObservations", externalObservations);
            json.put("DiscountUser", discountUser);
            json.put("DiscountUserPercentage", discountUserPercentage);
            json.put("AdditionUser", additionUser);
            json.put("AdditionUserPercentage", additionUserPercentage);
            json.put("Status", status);
            json.put("IdEnterprise", idEnterprise);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    public String getNeighborhood() {
        return neighborhood;
    }

    /**
     * Returns the list held by the order, not a copy; it may be null when built with the
     * no-argument constructor.
     */
    public ArrayList<OrderProduct> getItems() {
        return items;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public double getPaid() {
        return paid;
    }

    public int getPayment() {
        return payment;
    }

    public String getState() {
        return state;
    }

    public int getStatus() {
        return status;
    }

    public String getSupplier() {
        return supplier;
    }

    /**
     * The parameter order differs from the field order: total, paid and balance come before the
     * observations, and addition follows externalObservations, so a call with positional arguments
     * must follow this list exactly.
     */
    public Order(int idOrder, String code, String supplier, String supplierDescription,
                 String taxNumber, Date date, String address, String neighborhood, String city,
                 String zipCode, String state, String doorNumber, String complement,
                 long cityCode, int payment, int orderStatus, int tribute, double discount,
                 double total, double paid, double balance,
                 String internalObservations, String externalObservations, double addition,
                 double discountUser, double discountUserPercentage, double additionUser,
                 double additionUserPercentage, int status, int idEnterprise,
                 ArrayList<OrderProduct> items) {

        this.idOrder = idOrder;
        this.code = code;
        this.supplier = supplier;
        this.supplierDescription = supplierDescription;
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
        this.orderStatus = orderStatus;
        this.tribute = tribute;
        this.discount = discount;
        this.addition = addition;
        this.total = total;
        this.paid = paid;
        this.balance = balance;
        this.internalObservations = internalObservations;
        this.externalObservations = externalObservations;
        this.discountUser = discountUser;
        this.discountUserPercentage = discountUserPercentage;
        this.additionUser = additionUser;
        this.additionUserPercentage = additionUserPercentage;
        this.status = status;
        this.idEnterprise = idEnterprise;
        this.items = items;
    }
}
