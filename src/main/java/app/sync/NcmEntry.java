package app.sync;

/**
 * A row of the NCM table: the whole CSV row for the importer, or the NCM code and its EXTIPI that
 * the session loads.
 */
public record NcmEntry(int id, int ncm, String description, int exTipi, int cest0, int cest1, int cest2,
        int cest3, int cest4, int cest5, int cest6, int cest7, String unit, double ipiAliquot, boolean cEnq) {

    public NcmEntry(int ncm, int exTipi) {
        this(0, ncm, null, exTipi, 0, 0, 0, 0, 0, 0, 0, 0, null, 0, false);
    }

    public int getProductCode() { return ncm; }
    public int getCode() { return exTipi; }
}
