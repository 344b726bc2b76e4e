package app.fiscal;

/**
 * The issuer's tax regime code (CRT).
 */
public enum TaxRegimeType {
    SimplesNacional(1),
    SimplesNacionalExcessoSublimite(2),
    RegimeNormal(3);

    private final int code;

    TaxRegimeType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
