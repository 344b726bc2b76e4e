package app.fiscal;

/**
 * COFINS tax situations (CST); any other code is written as COFINSOutr.
 */
public enum CofinsCst {
    Cofins01(1),
    Cofins02(2),
    Cofins03(3),
    Cofins04(4),
    Cofins06(6),
    Cofins07(7),
    Cofins08(8),
    Cofins09(9);

    private final int code;

    CofinsCst(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
