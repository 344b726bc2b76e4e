package app.fiscal;

/**
 * The two addresses a state prints on an NFC-e: the QR-Code base and the consult address (urlChave).
 */
public enum UrlType {
    URLQRCODE(1),
    URLCONSULTA(2);

    private final int code;

    UrlType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
