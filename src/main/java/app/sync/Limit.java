/*
 * Holds one named numeric range with an id, code, enabled flag and sort position. Only the upper
 * bound can change after construction, through setMax.
 */
package app.sync;

public class Limit {

    private int id;
    private String name;
    private String code;
    private double min;
    private double max;
    /**
     * enabled and sortOrder are stored here but have no accessor in this class.
     */
    private boolean enabled;
    private int sortOrder;

    public Limit(int id, String name, String code, double min, double max, boolean enabled, int sortOrder) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.min = min;
        this.max = max;
        this.enabled = enabled;
        this.sortOrder = sortOrder;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public int getId() {
        return id;
    }

    public double getMax() {
        return max;
    }

    public double getMin() {
        return min;
    }

    public void setMax(double max) {
        this.max = max;
    }
}
