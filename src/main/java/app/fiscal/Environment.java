package app.fiscal;

/**
 * The SEFAZ environment (tpAmb). Codes are Strings, compared with the tpAmb text.
 */
public enum Environment {
    PRODUCAO("1"),
    HOMOLOGACAO("2");

    private final String code;

    Environment(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
