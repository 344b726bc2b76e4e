package app.sync;

/**
 * A GroupsOrder row: the category it orders and the group tree as JSON text.
 */
public class CategoryTree {
    private final int id;
    private final String category;
    private final String tree;

    public CategoryTree(int id, String category, String tree) {
        this.id = id;
        this.category = category;
        this.tree = tree;
    }

    public String getTree() {
        return tree;
    }
}
