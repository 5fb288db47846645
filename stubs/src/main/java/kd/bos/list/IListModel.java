/* Stand-in for the host platform's list model: the entity it lists. */
package kd.bos.list;

public interface IListModel {
    String getEntityId();
}
