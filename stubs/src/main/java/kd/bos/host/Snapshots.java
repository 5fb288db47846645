/*
 * Part of the stand-in host: a data object as JSON and back, as a bill snapshot is kept (references as
 * pks, entry rows as objects, multi-base-data as lists of pks, dates as text).
 */
package kd.bos.host;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Snapshots {

    private Snapshots() {
    }

    public static JSONObject toJson(DynamicObject data) {
        JSONObject json = new JSONObject(true);
        for (Map.Entry<String, Object> e : data.getValues().entrySet()) {
            json.put(e.getKey(), value(e.getValue()));
        }
        return json;
    }

    private static Object value(Object v) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            if (!rows.isEmpty() && rows.get(0).containsProperty("fbasedataid")) {
                return Values.key(rows);
            }
            JSONArray array = new JSONArray();
            for (DynamicObject row : rows) {
                array.add(toJson(row));
            }
            return array;
        }
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            return d.getDataEntityType().getName().isEmpty() ? toJson(d) : d.getPkValue();
        }
        return v instanceof Date ? Values.format((Date) v) : v;
    }

    /** A data object of the entity from its JSON, typed by the entity's metadata. */
    public static DynamicObject fromJson(String entity, JSONObject json) {
        return FormHost.record(entity, json);
    }
}
