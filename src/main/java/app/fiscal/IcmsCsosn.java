/*
 * Lists the Simples Nacional ICMS situations, each constant holding its three-digit CSOSN as an
 * int.
 */
package app.fiscal;

/**
 * ICMS situations under Simples Nacional (CSOSN).
 */
public enum IcmsCsosn {
    Csosn101(101),
    Csosn102(102),
    Csosn103(103),
    Csosn201(201),
    Csosn202(202),
    Csosn203(203),
    Csosn300(300),
    Csosn400(400),
    Csosn500(500),
    Csosn900(900);

    private final int code;

    IcmsCsosn(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
