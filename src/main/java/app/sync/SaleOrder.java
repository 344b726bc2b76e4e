/*
 * Holds one sale order's client, address, payment, status and amount fields as plain mutable
 * state, filled either by the no-argument constructor followed by setters or by the constructor
 * that takes every field. toJson copies the header fields into a new org.json object under
 * PascalCase keys at the moment it is called, while the product lines stay in items and go out
 * through each SaleOrderProduct's own toJson. No method checks, rounds or derives any value, so
 * callers supply consistent amounts, dates and the line list themselves.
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
 * Order header with its product lines. Amounts are stored as given and never recomputed. With
 * total 100 and paid 40, balance stays whatever was set, not 60.
 */
public class SaleOrder implements Serializable {
    /**
     * Stays 0 on an object from the no-argument constructor until setId is called, and toJson then
     * writes 0 under "IdOrder".
     */
    private int id;
    private String code;
    private String clientName;
    private String clientDescription;
    private String taxNumber;
    /**
     * Held as a mutable Date reference whose text form is made only inside toJson, so the same
     * instant can come out as different clock times on machines set to different default zones.
     */
    private Date date;
    private String address;
    private String neighborhood;
    private String city;
    private String zipCode;
    private String state;
    private String doorNumber;
    private String complement;
    /**
     * A long, unlike the other integer codes here, so values above the int range are kept; toJson
     * writes it as a JSON number under "CityCode".
     */
    private long cityCode;
    private int payment;
    /**
     * orderStatus and status are two independent int fields; nothing here ties one to the other,
     * and toJson writes both, as "OrderStatus" and "Status".
     */
    private int orderStatus;
    private int tribute;

    /**
     * The money fields are binary doubles, so a value the caller sums, such as 0.1 + 0.2, is held
     * and later written as 0.30000000000000004 unless it is rounded before the setter is called.
     */
    private double discount;
    private double total;
    private double paid;
    private double balance;
    private String internalObservations;
    private String externalObservations;

    /**
     * Kept apart from discount and the user additions; toJson writes it under "Addition" right
     * after "Discount", not at this field's position.
     */
    private double addition;

    /**
     * Each user adjustment has an amount and a percentage that nothing keeps in step: discountUser
     * 5 with discountUserPercentage 10 on a total of 100 is stored and written as given, with no
     * check that 10 percent of 100 is 10.
     */
    private double discountUser;
    private double discountUserPercentage;
    private double additionUser;
    private double additionUserPercentage;
    private int status;
    private int idEnterprise;
    private String seller2;
    /**
     * Not written by toJson; the product lines have to be sent through their own toJson.
     */
    private ArrayList<SaleOrderProduct> items;

    /**
     * Leaves every number at 0 and every reference, including date and items, null, so toJson on a
     * fresh object writes only the numeric keys and omits "Date" and every String key.
     */
    public SaleOrder(){}

    /**
     * Returns the String state field, which is separate from the int status and orderStatus
     * fields.
     */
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

    public void setClientName(String clientName) {
        this.clientName = clientName;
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

    /**
     * Stores the caller's Date itself, so changing that Date afterwards changes what the next
     * toJson writes under "Date".
     */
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


    public void setId(int id) {
        this.id = id;
    }

    public void setInternalObservations(String internalObservations) {
        this.internalObservations = internalObservations;
    }

    public double getAddition() {
        return addition;
    }

    public void setNeighborhood(String neighborhood) {
        this.neighborhood = neighborhood;
    }

    public double getAdditionUser() {
        return additionUser;
    }

    /**
     * Stores the list reference without copying; getItems hands back the same list, so lines added
     * through either side are seen by both, and null is accepted.
     */
    public void setItems(ArrayList<SaleOrderProduct> items) {
        this.items = items;
    }

    public double getAdditionUserPercentage() {
        return additionUserPercentage;
    }

    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getAddress() {
        return address;
    }

    public void setPaid(double paid) {
        this.paid = paid;
    }

    public double getBalance() {
        return balance;
    }

    public void setPayment(int payment) {
        this.payment = payment;
    }

    public String getCity() {
        return city;
    }

    public void setSeller2(String seller2) {
        this.seller2 = seller2;
    }

    public long getCityCode() {
        return cityCode;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getClientName() {
        return clientName;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getClientDescription() {
        return clientDescription;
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

    public int getId() {
        return id;
    }

    public String getInternalObservations() {
        return internalObservations;
    }

    public String getNeighborhood() {
        return neighborhood;
    }

    /**
     * Returns null on an object from the no-argument constructor until setItems is called, so
     * callers iterating the lines must check for it.
     */
    public ArrayList<SaleOrderProduct> getItems() {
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

    public String getSeller2() {
        return seller2;
    }

    /**
     * Builds a fresh JSONObject from the field values at call time, so the result is a snapshot:
     * setting total afterwards does not change an object already returned.
     */
    public JSONObject toJson() {
        // A new SimpleDateFormat per call, because one instance must not be shared between
        // threads. The pattern uses 24-hour HH and month MM in the default time zone, with no
        // offset written, so 3:05 pm becomes 15:05:00.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        JSONObject object = new JSONObject();

        try {
            // Several keys differ from the field names: id is written as "IdOrder" and clientName
            // as "Client". Readers depend on these exact keys.
            object.put("IdOrder", id);
            object.put("Code", code);
            object.put("Client", clientName);
            object.put("ClientDescription", clientDescription);
            object.put("TaxNumber", taxNumber);
            // A null date passes null, which org.json treats as removing the key, so "Date" is
            // left out rather than sent as JSON null. The same holds for every null String field
            // below.
            object.put("Date", (date != null ? dateFormat.format(date) : null));
            object.put("Address", address);
            object.put("Neighborhood", neighborhood);
            object.put("City", city);
            object.put("ZipCode", zipCode);
            object.put("State", state);
            object.put("DoorNumber", doorNumber);
            object.put("Complement", complement);
            object.put("CityCode", cityCode);
            // payment, orderStatus and tribute go out as raw int codes with no translation to
            // names.
            object.put("Payment", payment);
            object.put("OrderStatus", orderStatus);
            object.put("Tribute", tribute);
            // A NaN or infinite double makes put throw JSONException, which skips every later key.
            object.put("Discount", discount);
            object.put("Addition", addition);
            object.put("Total", total);
            object.put("Paid", paid);
            object.put("Balance", balance);
            object.put("InternalObservations", internalObservations);
            object.put("ExternalObservations", externalObservations);
            object.put("DiscountUser", discountUser);
            object.put("DiscountUserPercentage", discountUserPercentage);
            object.put("AdditionUser", additionUser);
            object.put("AdditionUserPercentage", additionUserPercentage);
            object.put("Status", status);
            object.put("Seller2", seller2);
            object.put("IdEnterprise",idEnterprise);

        } catch (JSONException e) {
            // Only printed; the caller gets whatever keys were put before the failure.
            e.printStackTrace();
        }

        // The object is created before the try block, so this method never returns null, even
        // after a JSONException.
        return object;
    }

    /**
     * Positional arguments in field order. addition comes after externalObservations, not beside
     * discount, and the many adjacent doubles and Strings compile in any order.
     */
    public SaleOrder(int id, String code, String clientName, String clientDescription, String taxNumber, Date date, String address, String neighborhood,
                  String city, String zipCode, String state, String doorNumber, String complement, long cityCode, int payment, int orderStatus, int tribute,
                  double discount, double total, double paid, double balance, String internalObservations, String externalObservations,
                  double addition, double discountUser, double discountUserPercentage, double additionUser, double additionUserPercentage,
                  int status, int idEnterprise, String seller2, ArrayList<SaleOrderProduct> items) {
        // Each argument is copied straight into its field with no validation, so negative amounts,
        // a null date or totals that do not add up are accepted unchanged.
        this.id = id;
        this.code = code;
        this.clientName = clientName;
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
        this.orderStatus = orderStatus;
        this.tribute = tribute;
        this.discount = discount;
        this.total = total;
        this.paid = paid;
        this.balance = balance;
        this.internalObservations = internalObservations;
        this.externalObservations = externalObservations;
        this.addition = addition;
        this.discountUser = discountUser;
        this.discountUserPercentage = discountUserPercentage;
        this.additionUser = additionUser;
        this.additionUserPercentage = additionUserPercentage;
        this.status = status;
        this.idEnterprise = idEnterprise;
        this.seller2 = seller2;
        // Keeps the caller's list and Date objects, so later changes to them show up in this
        // order.
        this.items = items;
    }
}
