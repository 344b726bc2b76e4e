package app.fiscal;

/**
 * The kind of digital certificate an enterprise signs with. A1 is a PKCS12 file with its password.
 */
public enum CertificateType {
    A1(1);

    private final int code;

    CertificateType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
