/*
 * Carries one organization record: registration data, address, contacts, commercial settings, role
 * flags, location and a list of TaxApplied extras. The single constructor sets every field.
 * Setters can later change some address and contact fields, and toJson then writes the current
 * values. toJson writes each scalar field under its own key but leaves extras out. The roles are
 * independent booleans, so one record can be, for example, both client and supplier.
 */
package app.sync;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Organization {

    private int idOrganization;
    private String code;
    private String description;
    private String fantasy;
    private int registrationType;
    private String number;
    private int clientType;
    private int taxType;
    private String municipalRegistration;
    private String stateRegistration;
    private String otherRegistration;
    private String address;
    private String neighborhood;
    private String zipCode;
    private String city;
    private String state;
    private String doorNumber;
    private String complement;
    private int cityCode;
    private String phoneNumber1;
    private String phoneNumber2;
    private String cellphoneNumber;
    private String email;
    private String website;
    private String password;
    private String salt;
    private String notes;
    private byte[] image;
    private int bank;
    private String nib;
    private int payment;
    private int expedition;
    private double creditLimit;
    private int idEnterprise;
    private boolean client;
    private boolean supplier;
    private boolean seller;
    private boolean transporter;
    private boolean other;
    private int finishSaleAction;
    private boolean driver;
    private String latitude;
    private String longitude;
    private String buyerId;
    /**
     * This is the only date field. toJson formats it as yyyy-MM-dd HH:mm:ss, or leaves the key out
     * when it is null.
     */
    private Date lastUpdate;
    private String registration;
    
    /**
     * toJson does not serialize this list. The constructor stores the caller's reference and
     * getExtras returns that same reference, so a change made through either side is visible to
     * the other.
     */
    private ArrayList<TaxApplied> extras;

    /**
     * Takes every field in declaration order, with extras last, and stores each argument as given,
     * so null strings, a null image or a null list are accepted. Many arguments share a type
     * (String, int, boolean), so swapped arguments still compile; check the order against the
     * fields when adding one.
     */
    public Organization(int idOrganization, String code, String description, String fantasy, int registrationType, String number, int clientType, int taxType, String municipalRegistration, String stateRegistration, String otherRegistration, String address, String neighborhood, String zipCode, String city, String state, String doorNumber, String complement, int cityCode, String phoneNumber1, String phoneNumber2, String cellphoneNumber, String email, String website, String password, String salt, String notes, byte[] image, int bank, String nib, int payment, int expedition, double creditLimit, int idEnterprise, boolean client, boolean supplier, boolean seller, boolean transporter, boolean other, int finishSaleAction, boolean driver, String latitude, String longitude, String buyerId, Date lastUpdate, String registration, ArrayList<TaxApplied> extras) {
        this.idOrganization = idOrganization;
        this.code = code;
        this.description = description;
        this.fantasy = fantasy;
        this.registrationType = registrationType;
        this.number = number;
        this.clientType = clientType;
        this.taxType = taxType;
        this.municipalRegistration = municipalRegistration;
        this.stateRegistration = stateRegistration;
        this.otherRegistration = otherRegistration;
        this.address = address;
        this.neighborhood = neighborhood;
        this.zipCode = zipCode;
        this.city = city;
        this.state = state;
        this.doorNumber = doorNumber;
        this.complement = complement;
        this.cityCode = cityCode;
        this.phoneNumber1 = phoneNumber1;
        this.phoneNumber2 = phoneNumber2;
        this.cellphoneNumber = cellphoneNumber;
        this.email = email;
        this.website = website;
        this.password = password;
        this.salt = salt;
        this.notes = notes;
        this.image = image;
        this.bank = bank;
        this.nib = nib;
        this.payment = payment;
        this.expedition = expedition;
        this.creditLimit = creditLimit;
        this.idEnterprise = idEnterprise;
        this.client = client;
        this.supplier = supplier;
        this.seller = seller;
        this.transporter = transporter;
        this.other = other;
        this.finishSaleAction = finishSaleAction;
        this.driver = driver;
        this.latitude = latitude;
        this.longitude = longitude;
        this.buyerId = buyerId;
        this.lastUpdate = lastUpdate;
        this.registration = registration;
        this.extras = extras;
    }    

    
    /**
     * Setters cover only the address, contact, description, fantasy and registration number and
     * type fields. Everything else, including ids, roles, tax and payment settings, keeps its
     * constructor value.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    public void setCellphoneNumber(String cellphoneNumber) {
        this.cellphoneNumber = cellphoneNumber;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCityCode(int cityCode) {
        this.cityCode = cityCode;
    }

    public void setComplement(String complement) {
        this.complement = complement;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDoorNumber(String doorNumber) {
        this.doorNumber = doorNumber;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFantasy(String fantasy) {
        this.fantasy = fantasy;
    }

    public void setNeighborhood(String neighborhood) {
        this.neighborhood = neighborhood;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPhoneNumber1(String phoneNumber1) {
        this.phoneNumber1 = phoneNumber1;
    }

    public void setRegistrationType(int registrationType) {
        this.registrationType = registrationType;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    /**
     * Only some fields have getters. Values such as creditLimit, phoneNumber2, lastUpdate and
     * every role flag except driver can be read back only through toJson.
     */
    public String getAddress() {
        return address;
    }

    public String getCellphoneNumber() {
        return cellphoneNumber;
    }

    public String getCity() {
        return city;
    }

    public int getCityCode() {
        return cityCode;
    }

    public int getClientType() {
        return clientType;
    }

    public String getCode() {
        return code;
    }

    public String getComplement() {
        return complement;
    }

    public String getDescription() {
        return description;
    }

    public String getDoorNumber() {
        return doorNumber;
    }

    public String getEmail() {
        return email;
    }

    public String getFantasy() {
        return fantasy;
    }

    public int getIdOrganization() {
        return idOrganization;
    }
    
    /**
     * Builds a new object from the current field values on each call, so a call made after a
     * setter reflects the change.
     */
    public JSONObject toJson () {
        
        // A formatter is made per call because SimpleDateFormat holds mutable state. It uses the
        // device's default time zone.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
        JSONObject json = new JSONObject();
        
        // Any JSONException aborts the remaining puts. The stack trace is printed and the partly
        // filled object is still returned, so callers never see the exception.
        try {
            
            json.put("IdOrganization", idOrganization);
            json.put("Code", code);
            json.put("Description", description);
            json.put("Fantasy", fantasy);
            json.put("RegistrationType", registrationType);
            json.put("Number", number);
            json.put("ClientType", clientType);
            json.put("TaxType", taxType);
            json.put("MunicipalRegistration", municipalRegistration);
            json.put("StateRegistration", stateRegistration);
            json.put("OtherRegistration", otherRegistration);
            json.put("Address", address);
            json.put("Neighborhood", neighborhood);
            json.put("ZipCode", zipCode);
            json.put("City", city);
            json.put("State", state);
            json.put("DoorNumber", doorNumber);
            json.put("Complement", complement);
            json.put("CityCode", cityCode);
            json.put("PhoneNumber1", phoneNumber1);
            json.put("PhoneNumber2", phoneNumber2);
            json.put("CellphoneNumber", cellphoneNumber);
            json.put("Email", email);
            json.put("Website", website);
            json.put("Password", password);
            json.put("Salt", salt);
            json.put("Notes", notes);
            // The byte array is not put directly; what goes into the object is the result of
            // ByteUtils.encode on it.
            json.put("Image", ByteUtils.encode(image));
            json.put("Bank", bank);
            // This is the only key that is not a plain PascalCase field name: nib is written as
            // NIB.
            json.put("NIB", nib);
            json.put("Payment", payment);
            json.put("Expedition", expedition);
            // A NaN or infinite creditLimit makes put throw here, which skips CreditLimit and
            // every key after it.
            json.put("CreditLimit", creditLimit);
            json.put("IdEnterprise", idEnterprise);
            json.put("Client", client);
            json.put("Supplier", supplier);
            json.put("Seller", seller);
            json.put("Transporter", transporter);
            json.put("Other", other);
            json.put("FinishSaleAction", finishSaleAction);
            json.put("Driver", driver);
            json.put("Latitude", latitude);
            json.put("Longitude", longitude);
            json.put("BuyerId", buyerId);
            // A null lastUpdate removes the key, so LastUpdate is absent rather than JSON null. A
            // set value at 9:05:03 AM prints its time part as 09:05:03.
            json.put("LastUpdate", lastUpdate != null ? df.format(lastUpdate) : null);
            json.put("Registration", registration);
            
        } catch (JSONException ex) {
            ex.printStackTrace();
        }    
        
        return json;
    }

    public String getMunicipalRegistration() {
        return municipalRegistration;
    }

    public String getNeighborhood() {
        return neighborhood;
    }

    public String getNotes() {
        return notes;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Returns the stored list itself, not a copy, and returns null if the constructor was given
     * null.
     */
    public ArrayList<TaxApplied> getExtras() {
        return extras;
    }

    public String getOtherRegistration() {
        return otherRegistration;
    }

    public int getPayment() {
        return payment;
    }

    public String getPhoneNumber1() {
        return phoneNumber1;
    }

    public int getRegistrationType() {
        return registrationType;
    }

    public String getState() {
        return state;
    }

    public int getTaxType() {
        return taxType;
    }

    public String getZipCode() {
        return zipCode;
    }
    
    /**
     * driver is the only role flag with a getter.
     */
    public boolean isDriver() {
        return driver;
    }
}
