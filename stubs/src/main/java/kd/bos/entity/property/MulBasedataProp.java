/* Stand-in for the host platform's multi-base-data field: rows whose fbasedataid refers to a record. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {

    public MulBasedataProp(String name, String refEntity) {
        super(name, "mulbasedata", refEntity);
        DynamicObjectType row = new DynamicObjectType(name);
        row.getProperties().add(new DynamicProperty("id", "long", null));
        row.getProperties().add(new BasedataProp("fbasedataid", refEntity));
        setItemType(row);
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return getItemType();
    }
}
