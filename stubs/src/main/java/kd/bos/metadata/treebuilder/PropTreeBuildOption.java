/* Stand-in for the host platform's options of a field tree (every field here is stored, so the option changes nothing). */
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {

    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
    }
}
