/*
 * Part of the stand-in host: the in-memory data store, entity name -> records by pk. Scenario data
 * fills it; loads hand out copies and saves store copies, as a database would.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class Store {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static long sequence = 1_000_000_000L;

    private Store() {
    }

    public static synchronized long newId() {
        return ++sequence;
    }

    public static void reset() {
        TABLES.clear();
        sequence = 1_000_000_000L;
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity.toLowerCase(), k -> new LinkedHashMap<>());
    }

    /** The pk as stored: numbers as Long. */
    public static Object pk(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        return pk != null && pk.toString().matches("-?\\d+") ? Long.valueOf(pk.toString()) : pk;
    }

    /** A copy of the record, or null. */
    public static DynamicObject load(String entity, Object pk) {
        if (entity == null) {
            return null;
        }
        DynamicObject record = table(entity).get(pk(pk));
        return record == null ? null : record.copy();
    }

    /** The stored records themselves, in insertion order. */
    public static List<DynamicObject> rows(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    /** Stores a copy of the object; an object without an id gets a new one. */
    public static void save(String entity, DynamicObject obj) {
        if (obj.getPkValue() == null || Long.valueOf(0L).equals(Values.toLong(obj.getPkValue()))) {
            obj.set("id", newId());
        }
        table(entity).put(pk(obj.getPkValue()), obj.copy());
    }

    public static void delete(String entity, Object pk) {
        table(entity).remove(pk(pk));
    }
}
