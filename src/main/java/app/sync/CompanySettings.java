/*
 * Holds a company's identity, contact, tax and certificate settings as plain mutable fields. Each
 * getter returns its field as stored, and each setter overwrites one field with no check, so null
 * strings and any int are accepted.
 */
package app.sync;

public class CompanySettings {
    private String name;
    private String taxId;
    private String fantasyName;
    private String address;
    private String phone;
    private String email;
    /**
     * Kept as a bare int; no range is enforced here.
     */
    private int regime;
    private String city;
    /**
     * Stored as an int, so a code written with leading zeros loses them, unlike the String zip
     * code in Order.
     */
    private int zipCode;
    private String numberingSeries;
    /**
     * Paired with certificatePath; the two are set independently and nothing here keeps them
     * consistent.
     */
    private String certificateKey;
    private String certificatePath;
    /**
     * False by default until setActive is called.
     */
    private boolean active;

    public String getName() {
        return name;
    }

    public String getTaxId() {
        return taxId;
    }

    public String getFantasyName() {
        return fantasyName;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public int getRegime() {
        return regime;
    }

    public String getCity() {
        return city;
    }

    public int getZipCode() {
        return zipCode;
    }

    public String getNumberingSeries() {
        return numberingSeries;
    }

    public String getCertificateKey() {
        return certificateKey;
    }

    public String getCertificatePath() {
        return certificatePath;
    }

    public boolean isActive() {
        return active;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setTaxId(String taxId) {
        this.taxId = taxId;
    }

    public void setFantasyName(String fantasyName) {
        this.fantasyName = fantasyName;
    }

    public void setCertificateKey(String certificateKey) {
        this.certificateKey = certificateKey;
    }

    public void setCertificatePath(String certificatePath) {
        this.certificatePath = certificatePath;
    }

    public void setNumberingSeries(String numberingSeries) {
        this.numberingSeries = numberingSeries;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setZipCode(int zipCode) {
        this.zipCode = zipCode;
    }

    public void setRegime(int regime) {
        this.regime = regime;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
