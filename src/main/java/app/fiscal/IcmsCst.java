package app.fiscal;

/**
 * ICMS tax situations (CST) under the normal regime, compared with the last two digits of a
 * product's tax situation. The partition (ICMSPart) and the retained ST repass (ICMSST) groups
 * have codes of their own, 11, 91 and 42, that the XML writes as 10, 90 and 41.
 */
public enum IcmsCst {
    Cst00(0),
    Cst10(10),
    Cst20(20),
    Cst30(30),
    Cst40(40),
    Cst41(41),
    Cst50(50),
    Cst51(51),
    Cst60(60),
    Cst70(70),
    Cst90(90),
    CstPart10(11),
    CstPart90(91),
    CstRep41(42);

    private final int code;

    IcmsCst(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
