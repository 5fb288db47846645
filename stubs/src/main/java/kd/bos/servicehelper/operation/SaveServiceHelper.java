/* Stand-in for the host platform's save service: writes data objects to the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        Object[] pks = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            Store.save(objects[i].getDataEntityType().getName(), objects[i]);
            pks[i] = objects[i].getPkValue();
        }
        return pks;
    }
}
