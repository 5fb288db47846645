/*
 * Stand-in for the host platform's data entity: a property bag typed by its entity's metadata, or
 * schemaless where no metadata is known. Names match case-insensitively; "a.b" reads through
 * references; "x_id" reads the id of reference x. A base-data field may hold a pk: it is loaded
 * from the store when read (from the first of several entities "a,b" that holds it). Unset fields
 * read as their kind's default (see DynamicProperty).
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type != null ? type : new DynamicObjectType("");
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object get(String key) {
        String k = key.toLowerCase();
        DynamicProperty p = type.getProperty(k);
        // Unlike the platform's entity, which holds only the properties of its type, this stub
        // keeps a key outside the type and reads it back. A dotted or "_id" key that is not stored
        // is read through references, and anything else gives null.
        if (p == null) {
            if (values.containsKey(k)) {
                return values.get(k);
            }
            int dot = k.indexOf('.');
            if (dot > 0) {
                Object head = get(k.substring(0, dot));
                return head instanceof DynamicObject ? ((DynamicObject) head).get(k.substring(dot + 1)) : null;
            }
            DynamicProperty ref = k.endsWith("_id") ? type.getProperty(k.substring(0, k.length() - 3)) : null;
            if (ref != null && "basedata".equals(ref.getKind())) {
                Object v = values.get(ref.getName().toLowerCase());
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            }
            return null;
        }
        Object v = values.get(k);
        switch (p.getKind()) {
            case "basedata":
                if (v != null && !(v instanceof DynamicObject)) {
                    DynamicObject record = null;
                    for (String entity : p.getRefEntity().split(",")) {
                        record = record != null ? record : Store.load(entity, v);
                    }
                    if (record != null) {
                        values.put(k, record);
                    }
                    return record;
                }
                return v;
            case "mulbasedata":
            case "entry":
                if (v == null) {
                    v = new DynamicObjectCollection(p.getItemType(), this);
                    values.put(k, v);
                }
                return v;
            default:
                return v == null ? p.defaultValue() : v;
        }
    }

    public void set(String key, Object value) {
        String k = key.toLowerCase();
        DynamicProperty p = type.getProperty(k);
        values.put(k, p == null ? value : Values.convert(p, value, this));
    }

    /** The raw stored values, references as stored (object or pk). */
    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String key) {
        return type.getProperty(key) != null || values.containsKey(key.toLowerCase());
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String key) {
        return Values.text(get(key));
    }

    public long getLong(String key) {
        Long v = Values.toLong(get(key));
        return v == null ? 0L : v;
    }

    public int getInt(String key) {
        Long v = Values.toLong(get(key));
        return v == null ? 0 : v.intValue();
    }

    public BigDecimal getBigDecimal(String key) {
        BigDecimal v = Values.toDecimal(get(key));
        return v == null ? BigDecimal.ZERO : v;
    }

    public Date getDate(String key) {
        return Values.toDate(get(key));
    }

    public boolean getBoolean(String key) {
        return Values.toBoolean(get(key));
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = get(key);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(null, this);
        if (v == null) {
            values.put(key.toLowerCase(), rows);
        }
        return rows;
    }

    /** A deep copy whose references are kept as pks, so that they load afresh. */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            c.values.put(e.getKey(), Values.copyValue(e.getValue(), c));
        }
        return c;
    }

    @Override
    public String toString() {
        Object pk = values.get("id");
        Object number = values.containsKey("number") ? values.get("number") : values.get("billno");
        return (type.getName().isEmpty() ? "row" : type.getName()) + "#" + pk + (number != null ? "(" + number + ")" : "");
    }
}
