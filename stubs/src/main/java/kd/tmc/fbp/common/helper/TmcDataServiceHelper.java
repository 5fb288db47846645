/* Stand-in for the shared treasury library's data loading over the host's store. */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class TmcDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    /**
     * selectFields is ignored here and in the filter overload, so the whole stored record comes
     * back, whereas the platform loads only the listed fields.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return Store.load(entity, pk);
    }

    /** The first record that passes all filters, or null. */
    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        for (DynamicObject record : Store.rows(entity)) {
            boolean ok = true;
            for (QFilter f : filters) {
                ok &= f == null || f.test(record);
            }
            if (ok) {
                return Store.load(entity, record.getPkValue());
            }
        }
        return null;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        return loadSingle(entity, selectFields, filters);
    }
}
