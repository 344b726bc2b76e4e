/*
 * Models one point-of-sale order as a mutable record: the constructor takes every field
 * positionally, getters and setters read or replace single fields, and toJson flattens the scalar
 * fields into a JSONObject with PascalCase keys. The payment and product lists, the image array
 * and the Date are held by reference, so changes made through a caller's reference, before or
 * after a getter call, show up here too. toJson writes no list data; the product and payment
 * arrays in PosOrderBundle's output come from the lists given to that bundle, next to this
 * object's JSON under its POSOrder key.
 */
package app.sync;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PosOrder {

    /**
     * idPosOrder, code, image, idEnterprise, type and sequence have getters but no setters, so
     * only the constructor sets them.
     */
    private int idPosOrder;
    private String code;
    /**
     * Not written by toJson; after construction it changes only through setAlternateCode.
     */
    private String alternateCode;
    private String client;
    private String clientDescription;
    private String taxNumber;
    /**
     * Mutable java.util.Date kept by reference: getDate returns this same object, and setDate
     * stores the caller's.
     */
    private Date date;
    /**
     * discount, total and credit are plain doubles; toJson stops at the first of them that holds
     * NaN or an infinity.
     */
    private double discount;
    private double total;
    private double credit;

    /**
     * orderStatus, type and payment are raw ints with no range check, so any value stored here
     * reaches the JSON unchanged.
     */
    private int orderStatus;
    /**
     * Never serialized by toJson; getImage returns this array itself, so writes into it change the
     * order's image.
     */
    private byte[] image;
    private String rfid;
    private int idEnterprise;
    private int type;
    private int payment;
    private int driver;
    private double addition;
    private String extraInfo;
    private String referenceId;
    private String address;
    private String neighborhood;
    private String city;
    private String zipCode;
    private String state;
    private String doorNumber;
    private String complement;
    private int cityCode;
    private String phoneNumber;
    private String observations;
    private String chargeId;
    private double discountVoucher;
    private String saleOrder;
    private int idLog;
    /**
     * Coordinates are kept as strings and copied into the JSON as text, with no parsing or format
     * check.
     */
    private String latitude;
    private String longitude;
    private boolean collect;
    private boolean prebillPrinted;
    private boolean driveThru;
    private String carInfo;
    private int transactionId;
    private String shortReference;
    private int originalOrderId;
    private String seller;
    private String mainDescription;
    private boolean locked;

    /**
     * Written to JSON under Sequence and fixed by the constructor.
     */
    private int sequence;

    /**
     * Both lists are kept by reference, may be null since nothing checks them, and are not read by
     * toJson.
     */
    private ArrayList<OrderPayment> payments;
    private ArrayList<PosOrderProduct> products;

    /**
     * Assigns each argument to the field of the same name without checks or copies. Long runs of
     * adjacent String, int and double parameters mean that swapping two of the same type still
     * compiles and silently puts a value into the wrong field, so call sites must follow this
     * exact order.
     */
    public PosOrder(
        int idPosOrder,
        String code,
        String alternateCode,
        String client,
        String clientDescription,
        String taxNumber,
        Date date,
        double discount,
        double total,
        double credit,
        int orderStatus,
        byte[] image,
        String rfid,
        int idEnterprise,
        int type,
        int payment,
        int driver,
        double addition,
        String extraInfo,
        String referenceId,
        String address,
        String neighborhood,
        String city,

        String zipCode,
        String state,
        String doorNumber,
        String complement,
        int cityCode,
        String phoneNumber,
        String observations,
        String chargeId,
        double discountVoucher,
        String saleOrder,
        int idLog,
        String latitude,
        String longitude,
        boolean collect,
        boolean prebillPrinted,
        boolean driveThru,
        String carInfo,
        int transactionId,
        String shortReference,
        int originalOrderId,
        String seller,
        String mainDescription,
        boolean locked,

        int sequence,

        ArrayList<OrderPayment> payments,
        ArrayList<PosOrderProduct> products) {

        this.idPosOrder = idPosOrder;
        this.code = code;
        this.alternateCode = alternateCode;
        this.client = client;
        this.clientDescription = clientDescription;
        this.taxNumber = taxNumber;
        this.date = date;
        this.discount = discount;
        this.total = total;
        this.credit = credit;
        this.orderStatus = orderStatus;
        this.image = image;
        this.rfid = rfid;
        this.idEnterprise = idEnterprise;
        this.type = type;
        this.payment = payment;
        this.driver = driver;
        this.addition = addition;
        this.extraInfo = extraInfo;
        this.referenceId = referenceId;
        this.address = address;
        this.neighborhood = neighborhood;
        this.city = city;
        this.zipCode = zipCode;
        this.state = state;
        this.doorNumber = doorNumber;
        this.complement = complement;
        this.cityCode = cityCode;
        this.phoneNumber = phoneNumber;
        this.observations = observations;
        this.chargeId = chargeId;
        this.discountVoucher = discountVoucher;
        this.saleOrder = saleOrder;
        this.idLog = idLog;
        this.latitude = latitude;
        this.longitude = longitude;
        this.collect = collect;
        this.prebillPrinted = prebillPrinted;
        this.driveThru = driveThru;
        this.carInfo = carInfo;
        this.transactionId = transactionId;
        this.shortReference = shortReference;
        this.originalOrderId = originalOrderId;
        this.seller = seller;
        this.mainDescription = mainDescription;
        this.locked = locked;

        this.sequence = sequence;

        // Stored as given: getPayments and getProducts later hand back these same list objects.
        this.payments = payments;
        this.products = products;
    }

    public String getObservations() {
        return observations;
    }

    /**
     * Accepts any string, including null, which later drops PhoneNumber from toJson's output.
     */
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public void setPrebillPrinted(boolean _prebillPrinted) {
        prebillPrinted = _prebillPrinted;
    }

    public int getOriginalOrderId() {
        return originalOrderId;
    }

    public void setReferenceId(String value) {
        this.referenceId = value;
    }

    /**
     * Returns the live list, so adding or removing entries through it changes this order's
     * payments.
     */
    public ArrayList<OrderPayment> getPayments() {
        return this.payments;
    }

    public void setSaleOrder(String value) {
        this.saleOrder = value;
    }

    /**
     * Returns the live product list, with the same sharing as getPayments.
     */
    public ArrayList<PosOrderProduct> getProducts() {
        return this.products;
    }

    public void setSeller(String value) {
        this.seller = value;
    }

    public int getPayment() {
        return this.payment;
    }

    public void setShortReference(String value) {
        this.shortReference = value;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public void setState(String value) {
        this.state = value;
    }

    public String getReferenceId() {
        return this.referenceId;
    }

    public void setTaxNumber(String value) {
        this.taxNumber = value;
    }

    public String getSaleOrder() {
        return this.saleOrder;
    }

    /**
     * Replaces total alone; nothing here recomputes it from discount, addition, credit or the
     * products, so keeping them consistent is up to the caller.
     */
    public void setTotal(double value) {
        this.total = value;
    }

    public String getSeller() {
        return this.seller;
    }

    public void setTransactionId(int value) {
        this.transactionId = value;
    }

    public int getSequence() {
        return this.sequence;
    }

    public void setZipCode(String value) {
        this.zipCode = value;
    }

    public String getShortReference() {
        return this.shortReference;
    }

    public String getState() {
        return this.state;
    }

    public String getTaxNumber() {
        return this.taxNumber;
    }

    public double getTotal() {
        return this.total;
    }

    public int getTransactionId() {
        return this.transactionId;
    }

    public int getType() {
        return this.type;
    }

    public String getZipCode() {
        return this.zipCode;
    }

    public boolean isCollect() {
        return this.collect;
    }

    public boolean isDriveThru() {
        return this.driveThru;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public boolean isPrebillPrinted() {
        return this.prebillPrinted;
    }

    public void setAddition(double addition) {
        this.addition = addition;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCarInfo(String carInfo) {
        this.carInfo = carInfo;
    }

    public void setChargeId(String chargeId) {
        this.chargeId = chargeId;
    }

    public double getAddition() {
        return this.addition;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getAddress() {
        return this.address;
    }

    public void setCityCode(int cityCode) {
        this.cityCode = cityCode;
    }

    public String getCarInfo() {
        return this.carInfo;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getChargeId() {
        return this.chargeId;
    }

    public void setClientDescription(String clientDescription) {
        this.clientDescription = clientDescription;
    }

    public String getCity() {
        return this.city;
    }

    public void setCollect(boolean collect) {
        this.collect = collect;
    }

    public int getCityCode() {
        return this.cityCode;
    }

    public void setComplement(String complement) {
        this.complement = complement;
    }

    public void setCredit(double credit) {
        this.credit = credit;
    }

    public String getClient() {
        return this.client;
    }

    /**
     * Stores the caller's Date object, so later changes the caller makes to it also change this
     * order.
     */
    public void setDate(Date date) {
        this.date = date;
    }

    public String getClientDescription() {
        return this.clientDescription;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public void setDiscountVoucher(double discountVoucher) {
        this.discountVoucher = discountVoucher;
    }

    public void setDoorNumber(String doorNumber) {
        this.doorNumber = doorNumber;
    }

    public void setDriveThru(boolean driveThru) {
        this.driveThru = driveThru;
    }

    public void setDriver(int driver) {
        this.driver = driver;
    }

    public void setIdLog(int idLog) {
        this.idLog = idLog;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    /**
     * Only stores the flag; no other setter in this class checks it, so fields stay writable while
     * locked is true.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setMainDescription(String mainDescription) {
        this.mainDescription = mainDescription;
    }

    public void setNeighborhood(String neighborhood) {
        this.neighborhood = neighborhood;
    }

    public void setObservations(String observations) {
        this.observations = observations;
    }

    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

    public void setOriginalOrderId(int originalOrderId) {
        this.originalOrderId = originalOrderId;
    }

    public void setPayments(ArrayList<OrderPayment> payments) {
        this.payments = payments;
    }

    /**
     * Replaces the list reference only; PosOrderBundle serializes whatever list it was given,
     * which need not be this one.
     */
    public void setProducts(ArrayList<PosOrderProduct> products) {
        this.products = products;
    }

    public void setPayment(int payment) {
        this.payment = payment;
    }

    /**
     * Builds a new JSONObject on each call from the scalar fields. A null String or date goes
     * through put(key, null), which in org.json removes the key rather than writing JSON null, so
     * unset fields are absent from the output instead of present as null.
     */
    public JSONObject toJson() {
        // A fresh SimpleDateFormat per call, since that class is not thread-safe; no time zone is
        // set, so the JVM default zone applies and the text carries no offset.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        JSONObject json = new JSONObject();
        try {
            json.put("IdPosOrder", idPosOrder);
            json.put("Code", code);
            json.put("Client", client);
            json.put("ClientDescription", clientDescription);
            json.put("TaxNumber", taxNumber);
            // A null date becomes a null value, which drops the Date key instead of failing.
            json.put("Date", date != null ? formatter.format(date) : null);
            // put with a double throws JSONException for NaN or infinity; a NaN discount, for
            // example, stops serialization here and leaves Discount and every later key out.
            json.put("Discount", discount);
            json.put("Total", total);
            json.put("Credit", credit);
            json.put("OrderStatus", orderStatus);
            // Key spelled RFID in capitals, unlike the PascalCase of the other keys.
            json.put("RFID", rfid);
            json.put("IdEnterprise", idEnterprise);
            json.put("Type", type);
            json.put("Payment", payment);
            json.put("Driver", driver);
            json.put("Seller", seller);
            json.put("Addition", addition);
            json.put("ReferenceId", referenceId);
            json.put("Address", address);
            json.put("Neighborhood", neighborhood);
            json.put("City", city);
            json.put("ZipCode", zipCode);
            json.put("State", state);
            json.put("DoorNumber", doorNumber);
            json.put("Complement", complement);
            json.put("CityCode", cityCode);
            json.put("PhoneNumber", phoneNumber);
            json.put("Observations", observations);
            json.put("ChargeId", chargeId);
            json.put("DiscountVoucher", discountVoucher);
            json.put("SaleOrder", saleOrder);
            json.put("IdLog", idLog);
            json.put("Latitude", latitude);
            json.put("Longitude", longitude);
            json.put("Collect", collect);
            json.put("PrebillPrinted", prebillPrinted);
            json.put("DriveThru", driveThru);
            json.put("CarInfo", carInfo);
            json.put("TransactionId", transactionId);
            json.put("ShortReference", shortReference);
            json.put("OriginalOrderId", originalOrderId);
            json.put("MainDescription", mainDescription);
            json.put("Locked", locked);

            json.put("Sequence", sequence);

        } catch (JSONException e) {
            // The stack trace is printed and the object built so far is returned, holding only the
            // keys put before the failing one.
            e.printStackTrace();
        }
        return json;
    }

    public String getNeighborhood(){
        return neighborhood;
    }

    public String getMainDescription() {
        return mainDescription;
    }

    public double getDiscount() {
        return discount;
    }

    public Date getDate() {
        return date;
    }

    public double getCredit() {
        return credit;
    }

    public byte[] getImage() {
        return image;
    }

    public String getDoorNumber() {
        return doorNumber;
    }

    public String getComplement() {
        return complement;
    }

    public int getIdEnterprise() {
        return idEnterprise;
    }

    public int getIdLog() {
        return idLog;
    }

    public int getIdPosOrder() {
        return idPosOrder;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public double getDiscountVoucher() {
        return discountVoucher;
    }

    public int getDriver() {
        return driver;
    }

    public String getCode(){
        return code;
    };

    public String getAlternateCode(){
        return alternateCode;
    };

    /**
     * Despite the parameter name, only alternateCode is replaced; code keeps its constructor value
     * because it has no setter.
     */
    public void setAlternateCode(String code){
        alternateCode = code;
    }
}
