/* Stand-in for the host platform's base-data field: holds a reference to a record of another entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    public BasedataProp(String name, String refEntity) {
        super(name, "basedata", refEntity);
    }

    public void setValue(DynamicObject target, Object value) {
        target.set(getName(), value);
    }
}
