/*
 * Holds one choice for PreferenceAdapter: a value shown as the radio text, a label shown as the
 * summary, and a mutable selected flag. The constructor takes the value first, then the label.
 */
package app.grid;

public class PreferenceOption {

    private String label;
    private String value;
    private boolean selected;

    public PreferenceOption(String value, String label,boolean selected){
        this.label=label;
        this.value=value;
        this.selected=selected;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
