package app.sync;

/**
 * A row of the MVATributes table: the MVA rate (%) for one destination state.
 */
public class BenefitRate {
    private final int id;
    private final String state;
    private final double value;
    private final int idMva;

    public BenefitRate(int id, String state, double value, int idMva) {
        this.id = id;
        this.state = state;
        this.value = value;
        this.idMva = idMva;
    }

    public String getUf() {
        return state;
    }

    public double getRate() {
        return value;
    }
}
