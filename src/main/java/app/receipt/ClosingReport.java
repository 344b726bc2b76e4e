/*
 * Holds a cash opening or closing report as already formatted strings, filled by setters and read
 * by getters. The four lists are final and created empty. Their getters return the live lists, so
 * writers add rows to them directly and no setter can replace them. The string fields stay null
 * until set, which is the case for the closing-only fields of an opening report.
 */
package app.receipt;

import java.util.ArrayList;

/**
 * A cash opening or closing report. Money values come formatted. paidAmount and changeAmount are
 * the amounts typed by the operator, dueAmount and expectedCash the ones computed; difference is
 * due less paid and changeDifference change less expected. summary, movements, products,
 * totalSales, itemCount and attempts are filled for the closing report only.
 */
public class ClosingReport {

    private String date;
    private String enterpriseName;
    private String enterpriseNumber;
    private String device;
    private String email;
    /**
     * Rows of the report body; unlike summary, movements and products, not limited to the closing
     * report.
     */
    private final ArrayList<ReportItem> items = new ArrayList<>();
    private final ArrayList<PrintLine> summary = new ArrayList<>();
    private final ArrayList<PrintLine> movements = new ArrayList<>();
    private final ArrayList<ReportProduct> products = new ArrayList<>();
    /**
     * Typed by the operator; with dueAmount it gives difference, e.g. due 100.00 and paid 90.00
     * give a difference of 10.00.
     */
    private String paidAmount;
    private String dueAmount;
    private String expectedCash;
    /**
     * Typed change; with expectedCash it gives changeDifference, e.g. change 50.00 and expected
     * 45.00 give 5.00.
     */
    private String changeAmount;
    /**
     * Stored, not computed here: setting paidAmount or dueAmount leaves it unchanged, so a writer
     * sets the amounts and their differences together.
     */
    private String difference;
    private String changeDifference;
    private String totalSales;
    private String itemCount;
    private String attempts;
    private String status;

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public String getEnterpriseName() { return enterpriseName; }
    public void setEnterpriseName(String enterpriseName) { this.enterpriseName = enterpriseName; }
    public String getEnterpriseNumber() { return enterpriseNumber; }
    public void setEnterpriseNumber(String enterpriseNumber) { this.enterpriseNumber = enterpriseNumber; }
    public String getDevice() { return device; }
    public void setDevice(String device) { this.device = device; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    /**
     * Returns the list itself, not a copy, so adding to the result changes this report.
     */
    public ArrayList<ReportItem> getItems() { return items; }
    public ArrayList<PrintLine> getSummary() { return summary; }
    public ArrayList<PrintLine> getMovements() { return movements; }
    public ArrayList<ReportProduct> getProducts() { return products; }
    public String getPaidAmount() { return paidAmount; }
    public void setPaidAmount(String paidAmount) { this.paidAmount = paidAmount; }
    public String getDueAmount() { return dueAmount; }
    public void setDueAmount(String dueAmount) { this.dueAmount = dueAmount; }
    public String getExpectedCash() { return expectedCash; }
    public void setExpectedCash(String expectedCash) { this.expectedCash = expectedCash; }
    public String getChangeAmount() { return changeAmount; }
    public void setChangeAmount(String changeAmount) { this.changeAmount = changeAmount; }
    public String getDifference() { return difference; }
    public void setDifference(String difference) { this.difference = difference; }
    public String getChangeDifference() { return changeDifference; }
    public void setChangeDifference(String changeDifference) { this.changeDifference = changeDifference; }
    public String getTotalSales() { return totalSales; }
    public void setTotalSales(String totalSales) { this.totalSales = totalSales; }
    public String getItemCount() { return itemCount; }
    public void setItemCount(String itemCount) { this.itemCount = itemCount; }
    public String getAttempts() { return attempts; }
    public void setAttempts(String attempts) { this.attempts = attempts; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
}
