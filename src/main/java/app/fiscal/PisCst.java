package app.fiscal;

/**
 * PIS tax situations (CST); any other code is written as PISOutr.
 */
public enum PisCst {
    Pis01(1),
    Pis02(2),
    Pis03(3),
    Pis04(4),
    Pis06(6),
    Pis07(7),
    Pis08(8),
    Pis09(9);

    private final int code;

    PisCst(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
