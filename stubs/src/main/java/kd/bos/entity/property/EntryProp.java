/* Stand-in for the host platform's entry (grid) property: a collection of typed rows. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    public EntryProp(String name, DynamicObjectType rowType) {
        super(name, "entry", null);
        setItemType(rowType);
    }
}
