/*
 * Picks which image the payment screen shows, each constant carrying a fixed integer code.
 */
package app.screen;

public enum PaymentIndicator
{
    LOADER(0),
    CHECK(1),
    QRCODE(2);

    private final int code;

    PaymentIndicator(int code) {
        this.code = code;
    }

    /**
     * Scans the constants in turn; an unmatched code throws instead of returning null.
     */
    public static PaymentIndicator fromCode(int code) {
        for (PaymentIndicator status : values()) {
            if (status.code == code) return status;
        }
        throw new IllegalArgumentException("Unknown PaymentStatus value: " + code);
    }

    public int getCode() {
        return code;
    }
}
