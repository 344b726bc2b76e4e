package app.sync;

import java.util.ArrayList;

/**
 * Stores the caller's list reference, and getItems returns that same list.
 */
public class NamedItemList {

    private String name;
    private ArrayList<NamedItem> items;

    public NamedItemList(String name, ArrayList<NamedItem> items) {
        this.name = name;
        this.items = items;
    }

    public String getName() {
        return name;
    }

    public ArrayList<NamedItem> getItems() {
        return items;
    }
}
