package app.sync;

/**
 * A row of the CST table as the session loads it: the CST, whether it takes ICMS, whether it
 * applies to the normal regime and to Simples Nacional, and the FCP fields it writes (FCPXML, a
 * comma list such as "vBCFCP,pFCP,vFCP").
 */
public class TaxRuleEntry {
    private final int cst;
    private final boolean icms;
    private final boolean normal;
    private final boolean simple;
    private final String fcpXml;

    public TaxRuleEntry(int cst, boolean icms, boolean normal, boolean simple, String fcpXml) {
        this.cst = cst;
        this.icms = icms;
        this.normal = normal;
        this.simple = simple;
        this.fcpXml = fcpXml;
    }

    public int getRuleId() {
        return cst;
    }

    public boolean isEnabled() {
        return icms;
    }

    public boolean isStandardRegime() {
        return normal;
    }

    public boolean isSimpleRegime() {
        return simple;
    }

    public String getValue() {
        return fcpXml;
    }
}
