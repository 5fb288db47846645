/* Stand-in for the host platform's field tree of an entity: billhead with the header fields, then one node per entry. */
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {

    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode(type.getName());
        TreeNode head = new TreeNode("billhead");
        root.getChildren().add(head);
        for (IDataEntityProperty p : type.getProperties()) {
            TreeNode node = new TreeNode(p.getName());
            if (p instanceof EntryProp) {
                for (IDataEntityProperty f : ((EntryProp) p).getItemType().getProperties()) {
                    node.getChildren().add(new TreeNode(f.getName()));
                }
                root.getChildren().add(node);
            } else {
                head.getChildren().add(node);
            }
        }
        return root;
    }
}
