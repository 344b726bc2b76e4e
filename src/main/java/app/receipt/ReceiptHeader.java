/*
 * Holds the issuer block of a printed document as strings set and read through plain accessors,
 * plus an int model. Nothing is formatted or validated here: cnpj, the registrations and zipCode
 * are stored as given.
 */
package app.receipt;

/**
 * The issuer block of a printed document. tradeName has no writer yet; phone and model have no
 * reader.
 */
public class ReceiptHeader {

    /**
     * Fields start null, so a reader gets null for any part of the block the writer did not set.
     */
    private String corporateName;
    /**
     * With no setter, getTradeName returns null on every instance.
     */
    private String tradeName;
    private String cnpj;
    private String municipalRegistration;
    private String stateRegistration;
    private String address;
    private String number;
    private String district;
    private String city;
    private String state;
    private String zipCode;
    private String phone;
    /**
     * Defaults to 0 until setModel is called; it is the only non-string field of the header.
     */
    private int model;

    public String getCorporateName() { return corporateName; }
    public void setCorporateName(String corporateName) { this.corporateName = corporateName; }
    public String getTradeName() { return tradeName; }
    public String getCnpj() { return cnpj; }
    public void setCnpj(String cnpj) { this.cnpj = cnpj; }
    public String getMunicipalRegistration() { return municipalRegistration; }
    public void setMunicipalRegistration(String municipalRegistration) { this.municipalRegistration = municipalRegistration; }
    public String getStateRegistration() { return stateRegistration; }
    public void setStateRegistration(String stateRegistration) { this.stateRegistration = stateRegistration; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getDistrict() { return district; }
    public void setDistrict(String district) { this.district = district; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public String getZipCode() { return zipCode; }
    public void setZipCode(String zipCode) { this.zipCode = zipCode; }
    public void setPhone(String phone) { this.phone = phone; }
    public void setModel(int model) { this.model = model; }
}
