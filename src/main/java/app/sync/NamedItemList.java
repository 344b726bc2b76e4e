package app.sync;

import java.util.ArrayList;

/**
 * Stores the caller's list reference, and getItems returns that same list.
 */
public class NamedItemList {

    private String name;
    private ArrayList<NamedValue> items;

    public NamedItemList(String name, ArrayList<NamedValue> items) {
        this.name = name;
        this.items = items;
    }

    public String getName() {
        return name;
    }

    public ArrayList<NamedValue> getItems() {
        return items;
    }
}
