package app.sync;

/**
 * One parameter of a request to the back office: a query-string or form field name and its value.
 */
public class RequestParam {
    private final String key;
    private final String value;

    public RequestParam(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
