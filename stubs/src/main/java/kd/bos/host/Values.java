/* Part of the stand-in host: value conversion, comparison and display shared by the data entities. */
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class Values {

    private Values() {
    }

    /** Converts a value into the stored type of the property's kind. */
    public static Object convert(DynamicProperty p, Object v, DynamicObject owner) {
        switch (p.getKind()) {
            case "text":
                return v instanceof Number || v instanceof Boolean ? text(v) : v;
            case "decimal":
                return toDecimal(v);
            case "integer":
                Long i = toLong(v);
                return i == null ? null : i.intValue();
            case "long":
                return toLong(v);
            case "boolean":
                return v == null ? null : toBoolean(v);
            case "date":
                return toDate(v);
            case "basedata":
                if (v instanceof String && !((String) v).trim().matches("-?[\\d.]*")) {
                    return v; // a text pk, such as an entity's number
                }
                return v instanceof DynamicObject || v == null ? v : toLong(v instanceof Map ? ((Map<?, ?>) v).get("id") : v);
            case "mulbasedata":
            case "entry":
                return rows(p, v, owner);
            default:
                return v;
        }
    }

    private static DynamicObjectCollection rows(DynamicProperty p, Object v, DynamicObject owner) {
        DynamicObjectCollection rows = new DynamicObjectCollection(p.getItemType(), owner);
        Iterable<?> items = v instanceof Object[] ? java.util.Arrays.asList((Object[]) v) : (Iterable<?>) v;
        if (items == null) {
            return rows;
        }
        boolean mul = "mulbasedata".equals(p.getKind());
        for (Object item : items) {
            if (item instanceof DynamicObject && (!mul || ((DynamicObject) item).containsProperty("fbasedataid"))) {
                rows.add((DynamicObject) item);
                continue;
            }
            DynamicObject row = rows.addNew();
            if (mul) {
                row.set("fbasedataid", item);
            } else if (item instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) item).entrySet()) {
                    row.set(String.valueOf(e.getKey()), e.getValue());
                }
            }
        }
        return rows;
    }

    /** Copies a stored value for a new owner: rows deep, references as pks. */
    public static Object copyValue(Object v, DynamicObject owner) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection c = new DynamicObjectCollection(src.getDynamicObjectType(), owner);
            for (DynamicObject row : src) {
                c.add(row.copy());
            }
            return c;
        }
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            Object pk = d.getValues().get("id");
            return pk != null && !isZero(pk) && !d.getDataEntityType().getName().isEmpty() ? pk : d.copy();
        }
        return v instanceof Date ? new Date(((Date) v).getTime()) : v;
    }

    private static boolean isZero(Object pk) {
        return pk instanceof Number && ((Number) pk).longValue() == 0L;
    }

    public static String text(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return text(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return format((Date) v);
        }
        return v.toString();
    }

    public static Long toLong(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s).longValue();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    public static String format(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String s = f.format(d);
        return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
    }

    /** The value compared: a reference by its pk, a collection by its references. */
    public static Object key(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof DynamicObjectCollection) {
            java.util.List<Object> keys = new java.util.ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                keys.add(row.containsProperty("fbasedataid") ? key(row.getValues().get("fbasedataid")) : row.getPkValue());
            }
            return keys;
        }
        return v;
    }

    /** Equality as a filter or a change test sees it: numbers by value, references by pk, "" as null. */
    public static boolean same(Object a, Object b) {
        a = key(a);
        b = key(b);
        if (a == null || "".equals(a)) {
            return b == null || "".equals(b);
        }
        if (b == null || "".equals(b)) {
            return false;
        }
        if (a instanceof Number && b instanceof Number) {
            return toDecimal(a).compareTo(toDecimal(b)) == 0;
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = toDate(a);
            Date db = toDate(b);
            return da.getTime() == db.getTime();
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return toBoolean(a) == toBoolean(b);
        }
        if (a instanceof Number || b instanceof Number) {
            return compare(a, b) == 0;
        }
        return text(a).equals(text(b)) || a.equals(b);
    }

    /** Ordering of two values: numbers by value, dates by time, otherwise by text. */
    public static int compare(Object a, Object b) {
        a = key(a);
        b = key(b);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Date || b instanceof Date) {
            return toDate(a).compareTo(toDate(b));
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return toDecimal(a).compareTo(toDecimal(b));
            } catch (NumberFormatException e) {
                return text(a).compareTo(text(b));
            }
        }
        return text(a).compareTo(text(b));
    }

    /** How the transcript shows a value. */
    public static String show(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof DynamicObjectCollection) {
            return key(v).toString();
        }
        if (v instanceof Collection) {
            StringBuilder b = new StringBuilder("[");
            for (Object o : (Collection<?>) v) {
                b.append(b.length() > 1 ? ", " : "").append(show(o));
            }
            return b.append(']').toString();
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return (d.scale() < 0 ? d.setScale(0) : d).toPlainString();
        }
        if (v instanceof String) {
            return "\"" + v + "\"";
        }
        return v instanceof Date ? format((Date) v) : v.toString();
    }
}
