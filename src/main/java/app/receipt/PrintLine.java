package app.receipt;

/**
 * One line of a printed section: a label and an optional value.
 */
public class PrintLine {

    private final String label;
    private final String value;

    public PrintLine(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() { return label; }
    public String getValue() { return value; }

    public PrintLine(String label) {
        this(label, null);
    }
}
