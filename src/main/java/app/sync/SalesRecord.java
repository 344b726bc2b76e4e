/*
 * Holds one tax-rate row as final fields set once by the constructor and read through getters
 * whose names differ from the fields: getProductCode returns ncm, getUf returns state and
 * getFederalRate returns nationalTax.
 */
package app.sync;

import java.util.Date;

/**
 * A row of the IBPT table: the approximate tax burden (%) of an NCM in a state, federal (national
 * and imported), state and municipal.
 */
public class SalesRecord {
    private final int id;
    /**
     * An int, so a code given with leading zeros loses them, "0123" becoming 123.
     */
    private final int ncm;
    private final String key;
    private final int ex;
    private final String state;
    private final String source;
    private final double stateTax;
    private final double municipalTax;
    private final double nationalTax;
    private final double importedTax;
    /**
     * The reference is final, but the Date is the caller's mutable object, so changing it outside
     * changes this record.
     */
    private final Date lastUpdate;
    private final int idEnterprise;

    public SalesRecord(int id, int ncm, String key, int ex, String state, String source, double stateTax,
                       double municipalTax, double nationalTax, double importedTax, Date lastUpdate, int idEnterprise) {
        this.id = id;
        this.ncm = ncm;
        this.key = key;
        this.ex = ex;
        this.state = state;
        this.source = source;
        this.stateTax = stateTax;
        this.municipalTax = municipalTax;
        this.nationalTax = nationalTax;
        this.importedTax = importedTax;
        this.lastUpdate = lastUpdate;
        this.idEnterprise = idEnterprise;
    }

    public int getProductCode() {
        return ncm;
    }

    public String getUf() {
        return state;
    }

    public double getFederalRate() {
        return nationalTax;
    }

    public double getStateRate() {
        return stateTax;
    }

    public double getMunicipalRate() {
        return municipalTax;
    }
}
