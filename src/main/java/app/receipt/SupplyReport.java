/*
 * Mutable holder for a cash supply or withdrawal slip, filled through setters and read through
 * getters; each field stays null until it is set.
 */
package app.receipt;

/**
 * A cash supply or withdrawal slip.
 */
public class SupplyReport {

    /**
     * Dates and amounts are plain strings, so this class enforces no date format and does no
     * rounding; the caller formats both.
     */
    private String date;
    private String enterpriseName;
    private String enterpriseNumber;
    private String device;
    private String email;
    private String total;
    /**
     * justification is free text: no length limit or emptiness check applies here, and it stays
     * null until set.
     */
    private String justification;

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public void setEnterpriseName(String enterpriseName) { this.enterpriseName = enterpriseName; }
    public String getEnterpriseNumber() { return enterpriseNumber; }
    public void setEnterpriseNumber(String enterpriseNumber) { this.enterpriseNumber = enterpriseNumber; }
    public String getDevice() { return device; }
    public void setDevice(String device) { this.device = device; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getTotal() { return total; }
    public void setTotal(String total) { this.total = total; }
    public String getJustification() { return justification; }
    public void setJustification(String justification) { this.justification = justification; }
}
