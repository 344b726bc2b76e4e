package app.receipt;

/**
 * One row of a cash report: a label and two values (computed and typed).
 */
public class ReportItem {

    private final String label;
    private final String firstValue;
    private final String secondValue;

    public ReportItem(String label, String firstValue, String secondValue) {
        this.label = label;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    public String getLabel() { return label; }
    public String getFirstValue() { return firstValue; }
    public String getSecondValue() { return secondValue; }
}
