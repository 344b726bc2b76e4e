/*
 * Holds one choice for SimplePreferenceAdapter: the label shown on its radio button and a selected
 * flag that the adapter updates on clicks.
 */
package app.grid;

public class SimplePreferenceOption {

    private String label;
    private boolean selected;

    public SimplePreferenceOption(String label,boolean selected){
        this.label=label;
        this.selected=selected;
    }

    public String getLabel() {
        return label;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
