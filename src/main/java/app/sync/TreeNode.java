/*
 * Models a node of an integer-id tree, whose children list is held by reference and may be null.
 */
package app.sync;

import java.util.ArrayList;

public class TreeNode {

    public int id;
    public ArrayList<TreeNode> children;

    public TreeNode(int id, ArrayList<TreeNode> children) {
        this.id = id;
        this.children = children;
    }

    public ArrayList<TreeNode> getChildren() {
        return children;
    }

    public int getId() {
        return id;
    }
}
