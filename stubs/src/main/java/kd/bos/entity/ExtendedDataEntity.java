/* Stand-in for the host platform's target bill of a conversion, with its source rows under "ConvertSource". */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final Map<String, Object> extra = new HashMap<>();

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** A field of the bill, or a value kept beside it. */
    public Object getValue(String key) {
        return dataEntity.getDataEntityType().getProperty(key) != null ? dataEntity.get(key) : extra.get(key);
    }

    public void setValue(String key, Object value) {
        if (dataEntity.getDataEntityType().getProperty(key) != null) {
            dataEntity.set(key, value);
        } else {
            extra.put(key, value);
        }
    }
}
