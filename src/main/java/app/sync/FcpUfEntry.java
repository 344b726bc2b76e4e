/*
 * Immutable record of one origin state's flags: whether ICMS and FCP apply, and one boolean per
 * destination state plus exports. Each isXxx method returns the record component of the same name
 * in lower case, so isFlagSp() equals sp().
 */
package app.sync;

/**
 * A row of the FCPUF table: for an origin state, whether ICMS and FCP apply, and the destination
 * states (EX for exports) that take FCP.
 */
public record FcpUfEntry(int id, String origin, boolean vIcms, boolean vFcp, boolean ac, boolean al,
        boolean am, boolean ap, boolean ba, boolean ce, boolean df, boolean es, boolean go,
        boolean ma, boolean mt, boolean ms, boolean mg, boolean pa, boolean pb, boolean pr,
        boolean pe, boolean pi, boolean rn, boolean rs, boolean rj, boolean ro, boolean rr,
        boolean sc, boolean sp, boolean se, boolean to, boolean ex) {

    public String getUf() { return origin; }
    /**
     * isIcms and isFcp apply to the whole origin and are not combined with the destination flags
     * here, so a true isFlagBa() says nothing by itself about isFcp().
     */
    public boolean isIcms() { return vIcms; }
    public boolean isFcp() { return vFcp; }
    /**
     * A destination is chosen by calling its getter: a sale from this origin to BA reads
     * isFlagBa(), and an export reads isFlagEx().
     */
    public boolean isFlagAc() { return ac; }
    public boolean isFlagAl() { return al; }
    public boolean isFlagAm() { return am; }
    public boolean isFlagAp() { return ap; }
    public boolean isFlagBa() { return ba; }
    public boolean isFlagCe() { return ce; }
    public boolean isFlagDf() { return df; }
    public boolean isFlagEs() { return es; }
    public boolean isFlagGo() { return go; }
    public boolean isFlagMa() { return ma; }
    public boolean isFlagMt() { return mt; }
    public boolean isFlagMs() { return ms; }
    public boolean isFlagMg() { return mg; }
    public boolean isFlagPa() { return pa; }
    public boolean isFlagPb() { return pb; }
    public boolean isFlagPr() { return pr; }
    public boolean isFlagPe() { return pe; }
    public boolean isFlagPi() { return pi; }
    public boolean isFlagRn() { return rn; }
    public boolean isFlagRs() { return rs; }
    public boolean isFlagRj() { return rj; }
    public boolean isFlagRo() { return ro; }
    public boolean isFlagRr() { return rr; }
    public boolean isFlagSc() { return sc; }
    public boolean isFlagSp() { return sp; }
    public boolean isFlagSe() { return se; }
    public boolean isFlagTo() { return to; }
    public boolean isFlagEx() { return ex; }
}
