/*
 * Immutable record of one NCM's FCP rates in each of the 27 states plus exports; each getRateXx
 * returns the same value as the lower-case accessor for that state.
 */
package app.sync;

/**
 * A row of the AliquotsFCP table: the FCP rate (%) of an NCM in each state, EX for exports.
 */
public record AliquotFcpEntry(int id, int ncm, double ac, double al, double am, double ap,
        double ba, double ce, double df, double es, double go, double ma, double mt, double ms,
        double mg, double pa, double pb, double pr, double pe, double pi, double rn, double rs,
        double rj, double ro, double rr, double sc, double sp, double se, double to, double ex) {

    /**
     * getGroupId returns the ncm component, so a row is found by NCM code and the state is then
     * chosen by the getter, e.g. getRateRj() for RJ.
     */
    public int getGroupId() { return ncm; }
    /**
     * Rates are percentages, so a rate of 2.0 on an FCP base of 150.00 gives 150.00 × 2.0 / 100 =
     * 3.00.
     */
    public double getRateAc() { return ac; }
    public double getRateAl() { return al; }
    public double getRateAm() { return am; }
    public double getRateAp() { return ap; }
    public double getRateBa() { return ba; }
    public double getRateCe() { return ce; }
    public double getRateDf() { return df; }
    public double getRateEs() { return es; }
    public double getRateGo() { return go; }
    public double getRateMa() { return ma; }
    public double getRateMt() { return mt; }
    public double getRateMs() { return ms; }
    public double getRateMg() { return mg; }
    public double getRatePa() { return pa; }
    public double getRatePb() { return pb; }
    public double getRatePr() { return pr; }
    public double getRatePe() { return pe; }
    public double getRatePi() { return pi; }
    public double getRateRn() { return rn; }
    public double getRateRs() { return rs; }
    public double getRateRj() { return rj; }
    public double getRateRo() { return ro; }
    public double getRateRr() { return rr; }
    public double getRateSc() { return sc; }
    public double getRateSp() { return sp; }
    public double getRateSe() { return se; }
    public double getRateTo() { return to; }
    /**
     * getRateEx is read in place of a state getter when the item is exported.
     */
    public double getRateEx() { return ex; }
}
