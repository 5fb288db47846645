/* Stand-in for the host platform's business data service over the in-memory store. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    /**
     * selectFields is ignored here and in loadSingleFromCache, giving the whole stored record,
     * whereas the platform loads only the listed fields.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return Store.load(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return TmcDataServiceHelper.loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectFields) {
        return Store.load(entity, pk);
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        DynamicObject[] records = new DynamicObject[pks.length];
        for (int i = 0; i < pks.length; i++) {
            records[i] = Store.load(type.getName(), pks[i]);
        }
        return records;
    }

    /** A new, unsaved data object of the entity. */
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Meta.type(entity));
    }
}
