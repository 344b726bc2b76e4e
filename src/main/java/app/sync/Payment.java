package app.sync;

/**
 * A line of the cash opening and closing reports: the payment method's name, the value on record
 * and the value counted, both already formatted.
 */
public class Payment {
    private final String description;
    private final String value;
    private final String detail;

    public Payment(String description, String value, String detail) {
        this.description = description;
        this.value = value;
        this.detail = detail;
    }

    public String getDescription() {
        return description;
    }

    public String getValue() {
        return value;
    }

    public String getDetail() {
        return detail;
    }
}
