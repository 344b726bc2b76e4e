package app.sync;

/**
 * A Units row: a unit of measure of the enterprise.
 */
public class Unit {
    private final int idUnit;
    private final String code;
    private final String description;
    private final int idEnterprise;

    public Unit(int idUnit, String code, String description, int idEnterprise) {
        this.idUnit = idUnit;
        this.code = code;
        this.description = description;
        this.idEnterprise = idEnterprise;
    }
}
