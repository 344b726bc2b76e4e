/*
 * Pairs a name with a list of PrintLine items; getItems returns the same list passed to the
 * constructor.
 */
package app.sync;

import java.util.ArrayList;

import app.receipt.PrintLine;

public class NamedItemList {

    private String name;
    private ArrayList<PrintLine> items;

    public NamedItemList(String name, ArrayList<PrintLine> items) {
        this.name = name;
        this.items = items;
    }

    public String getName() {
        return name;
    }

    public ArrayList<PrintLine> getItems() {
        return items;
    }
}
