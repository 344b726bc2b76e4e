/*
 * Holds one selectable option of a menu group: its display name, price value, selected count and
 * linked product. MenuParser writes the public fields directly.
 */
package app.sync;

public class MenuItem {

    public int index;
    public String name;
    public double value;
    public int selected;
    public String productCode;
    public double productQuantity;

    public String getName() {
        return name;
    }

    public String getProductCode() {
        return productCode;
    }

    public int getSelected() {
        return selected;
    }

    public double getValue() {
        return value;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getNameLine() {
        return this.name + "\n";
    }

    public String getDisplayName() {
        return this.name;
    }

    public String getNameWithCount() {
        return this.name + " (" + selected + ")" + "\n";
    }

    /**
     * Joins the name and the selected count with a bar, so Salt with 2 selected gives Salt|2.
     */
    public String toKey() {
        return this.name + "|" + this.selected;
    }

}
