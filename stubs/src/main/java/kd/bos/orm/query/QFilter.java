/*
 * Stand-in for the host platform's query filter, evaluated in memory over property paths. and/or
 * change this filter and return it, and are applied left to right. A path that passes through rows
 * (an entry, a multi-base-data field) matches when any row matches.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Values;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"OR", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Whether a data object passes, its paths read through references and rows. */
    public boolean test(DynamicObject data) {
        return test(path -> resolve(data, path));
    }

    /** Whether the values a resolver gives for each path pass. */
    public boolean test(Function<String, List<Object>> resolver) {
        boolean result = testSelf(resolver);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(resolver);
            result = "AND".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    /** All values a path reaches from a data object, fanning out over rows. */
    public static List<Object> resolve(Object from, String path) {
        List<Object> out = new ArrayList<>();
        collect(from, path.toLowerCase(), out);
        return out;
    }

    private static void collect(Object cur, String path, List<Object> out) {
        if (cur instanceof Collection) {
            for (Object o : (Collection<?>) cur) {
                collect(o, path, out);
            }
            if (((Collection<?>) cur).isEmpty()) {
                out.add(null);
            }
            return;
        }
        if (path.isEmpty()) {
            out.add(cur);
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject d = (DynamicObject) cur;
        if (d.getDataEntityType().getProperty(path) != null || d.getValues().containsKey(path)) {
            collect(d.get(path), "", out);
            return;
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        collect(d.get(head), dot < 0 ? "" : path.substring(dot + 1), out);
    }

    private boolean testSelf(Function<String, List<Object>> resolver) {
        List<Object> actual = property.matches("-?\\d+") ? Collections.singletonList(Long.valueOf(property))
                : resolver.apply(property);
        if (actual.isEmpty()) {
            actual = Collections.singletonList(null);
        }
        switch (cp) {
            case "!=":
            case "<>":
            case "not in":
            case "not like":
            case "is not null":
                for (Object a : actual) {
                    if (matches(negate(cp), a)) {
                        return false;
                    }
                }
                return true;
            default:
                for (Object a : actual) {
                    if (matches(cp, a)) {
                        return true;
                    }
                }
                return false;
        }
    }

    private static String negate(String cp) {
        switch (cp) {
            case "not in":
                return "in";
            case "not like":
                return "like";
            case "is not null":
                return "is null";
            default:
                return "=";
        }
    }

    private boolean matches(String op, Object a) {
        switch (op) {
            case "=":
                return Values.same(a, value);
            case ">":
                return a != null && Values.compare(a, value) > 0;
            case ">=":
                return a != null && Values.compare(a, value) >= 0;
            case "<":
                return a != null && Values.compare(a, value) < 0;
            case "<=":
                return a != null && Values.compare(a, value) <= 0;
            case "in":
                for (Object v : values()) {
                    if (Values.same(a, v)) {
                        return true;
                    }
                }
                return false;
            case "like":
                String pattern = String.valueOf(value).replace(".", "\\.").replace("%", ".*").replace("_", ".");
                return a != null && Values.text(a).matches(pattern);
            case "is null":
                Object k = Values.key(a);
                return k == null || "".equals(k) || Long.valueOf(0L).equals(k);
            default:
                throw new UnsupportedOperationException("filter operator " + op);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long l : (long[]) value) {
                list.add(l);
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    @Override
    public String toString() {
        Object shown = value instanceof Object[] ? Arrays.asList((Object[]) value) : value;
        StringBuilder b = new StringBuilder(property + " " + cp + (cp.contains("null") ? "" : " " + Values.show(shown)));
        for (Object[] nest : nests) {
            b.insert(0, "(").append(' ').append(nest[0]).append(' ').append(nest[1]).append(')');
        }
        return b.toString();
    }
}
