/*
 * Immutable pair of a numeric id and its display text, read through the two getters.
 */
package app.sync;

public class IdLabel {

    private int labelId;
    private String label;

    public IdLabel(int labelId, String label) {
        this.labelId = labelId;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public int getLabelId() {
        return labelId;
    }
}
