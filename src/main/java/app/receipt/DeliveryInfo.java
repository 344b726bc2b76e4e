/*
 * Carries a customer or delivery block as plain strings, each filled by a setter and read by a
 * getter. Nothing is validated or formatted here. The separate parts (number, complement,
 * district, city, state, zipCode) stay null unless a writer sets them as well as address.
 */
package app.receipt;

/**
 * The customer or delivery block of a printed document. The NFC-e writers put the whole address,
 * already formatted, in address; addressOption has no reader.
 */
public class DeliveryInfo {

    private String name;
    private String document;
    /**
     * A single string for the full address; reading it needs none of the separate part fields.
     */
    private String address;
    private String number;
    private String complement;
    private String district;
    private String city;
    private String state;
    private String zipCode;
    private String phone;
    private String addressOption;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDocument() { return document; }
    public void setDocument(String document) { this.document = document; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getComplement() { return complement; }
    public void setComplement(String complement) { this.complement = complement; }
    public String getDistrict() { return district; }
    public void setDistrict(String district) { this.district = district; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public String getZipCode() { return zipCode; }
    public void setZipCode(String zipCode) { this.zipCode = zipCode; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    /**
     * Has no getter, so a value set here is kept but never read back through this class.
     */
    public void setAddressOption(String addressOption) { this.addressOption = addressOption; }
}
