/* Stand-in for the host platform's tree node (field trees of message templates), known by its id. */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private final String id;
    private final List<TreeNode> children = new ArrayList<>();

    public TreeNode(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setIsOpened(boolean opened) {
    }

    /** This node or a descendant with the id, or null. */
    public TreeNode getTreeNode(String nodeId) {
        if (id.equals(nodeId)) {
            return this;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void deleteChildNode(String nodeId) {
        children.removeIf(child -> child.id.equals(nodeId));
    }

    /** The ids of the subtree, e.g. billhead[org, amount]. */
    @Override
    public String toString() {
        return id + (children.isEmpty() ? "" : children.toString());
    }
}
