/*
 * Holds a store's identity, legal and tax data, country, state and city codes, contact details,
 * plan, level and creation date. It is built either empty or fully by the 17-argument constructor.
 * Ten setters later update name, tax number, status, contact fields, plan, level and the state and
 * city codes. All remaining fields come only from the full constructor.
 */
package app.sync;

import java.util.Date;

public class Store {
    private int idStore;
    private int type;
    private String name;
    private String legalName;
    private String taxNumber;
    private int countryCode;
    private int stateCode;
    private int cityCode;
    private int status;
    private String email;
    private int level;
    private String phone;
    private String address;
    private String neighborhood;
    private String complement;
    private int plan;
    private Date createdDate;

    /**
     * Leaves every int field at 0 and every String and Date at null. idStore, type, legalName,
     * countryCode, neighborhood, complement and createdDate have no setters, so on this path they
     * keep those defaults.
     */
    public Store(){}

    public String getAddress() {
        return address;
    }

    public int getType() {
        return type;
    }

    public int getIdStore() {
        return idStore;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public int getStatus() {
        return status;
    }
    public String getLegalName() {
        return legalName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public int getPlan() {
        return plan;
    }

    public int getStateCode() {
        return stateCode;
    }
    public String getTaxNumber() {
        return taxNumber;
    }

    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }

    public int getCountryCode() {
        return countryCode;
    }

    public int getCityCode() {
        return cityCode;
    }


    /**
     * Setters store the value as given, with no trimming or format check, so null or empty strings
     * replace the current value.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPlan(int plan) {
        this.plan = plan;
    }

    public void setTaxNumber(String taxNumber) {
        this.taxNumber = taxNumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setStateCode(int stateCode) {
        this.stateCode = stateCode;
    }

    public void setCityCode(int cityCode) {
        this.cityCode = cityCode;
    }

    /**
     * Argument order differs from the field order: status comes second, and type and createdDate
     * come last, after complement. With adjacent int parameters such as stateCode, cityCode and
     * plan, a misplaced value still compiles and lands in the wrong field.
     */
    public Store(int idStore, int status, String name, String legalName, String taxNumber, int countryCode, int stateCode, int cityCode, int plan, String email, int level, String phone,
                 String address, String neighborhood, String complement, int type, Date createdDate
                ) {
        this.idStore = idStore;
        this.status = status;
        this.name = name;
        this.legalName = legalName;
        this.taxNumber = taxNumber;
        this.countryCode = countryCode;
        this.stateCode = stateCode;
        this.cityCode = cityCode;
        this.plan = plan;
        this.email = email;
        this.level = level;
        this.phone = phone;
        this.address = address;
        this.neighborhood = neighborhood;
        this.complement = complement;
        this.type = type;
        this.createdDate = createdDate;
    }
}
