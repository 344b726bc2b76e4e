/*
 * Holds a label, a key, a list of integer ids and an int limit, all set once by the constructor;
 * getIds returns the stored list itself, so callers can still change its contents.
 */
package app.sync;

import java.util.ArrayList;

public class SelectionOption {

    private String label;
    private String key;
    private ArrayList<Integer> ids;
    private int limit;

    public SelectionOption(String label, String key, ArrayList<Integer> ids, int limit) {
        this.label = label;
        this.key = key;
        this.ids = ids;
        this.limit = limit;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public ArrayList<Integer> getIds() {
        return ids;
    }

    public int getLimit() {
        return limit;
    }
}
