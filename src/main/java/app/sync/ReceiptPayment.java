package app.sync;

/**
 * A POS event of the layout and the function it runs (a SettingsPOSEvents row).
 */
public class ReceiptPayment {
    private final int idSettingPosEvent;
    private final String event;
    private final String function;

    public ReceiptPayment(int idSettingPosEvent, String event, String function) {
        this.idSettingPosEvent = idSettingPosEvent;
        this.event = event;
        this.function = function;
    }

    /** The event name, e.g. "ClosePos2". */
    public String getKey() {
        return event;
    }

    /** The actions the event runs, separated by ';'. */
    public String getValue() {
        return function;
    }
}
