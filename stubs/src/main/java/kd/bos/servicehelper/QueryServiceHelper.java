/*
 * Stand-in for the host platform's query service over the in-memory store. Rows are flat and keyed
 * by the select text ("a.b" and "x as y" allowed); a base-data column holds the pk. A select or
 * filter path into an entry gives one row per entry row.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        String[][] columns = columns(selectFields);
        String entry = entryOf(entity, columns, filters);
        DynamicObjectCollection out = new DynamicObjectCollection();
        for (DynamicObject record : Store.rows(entity)) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(record.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                if (!passes(record, entry, entryRow, filters)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(null);
                for (String[] column : columns) {
                    List<Object> values = values(record, entry, entryRow, column[0]);
                    row.set(column[1], Values.key(values.isEmpty() ? null : values.get(0)));
                }
                out.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            sort(out, orderBy);
        }
        return out;
    }

    /** The query's rows as a data set, its columns named as in query. */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        String[][] columns = columns(selectFields);
        Field[] fields = new Field[columns.length];
        for (int i = 0; i < columns.length; i++) {
            fields[i] = new Field(columns[i][1], null);
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject row : query(entity, selectFields, filters, orderBy)) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i][1]);
            }
            rows.add(values);
        }
        return Algo.create(algoKey).createDataSet(rows, new RowMeta(fields));
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !query(entity, "id", filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return Store.load(entity, pk) != null;
    }

    /** Each select item as {path, column name}. */
    static String[][] columns(String selectFields) {
        String[] items = selectFields.split(",");
        String[][] columns = new String[items.length][];
        for (int i = 0; i < items.length; i++) {
            String[] parts = items[i].trim().split("\\s+(?i:as)\\s+");
            columns[i] = new String[] {parts[0].trim().toLowerCase(), (parts.length > 1 ? parts[1] : parts[0]).trim().toLowerCase()};
        }
        return columns;
    }

    /** The entry a query runs over: the first entry named by a select item or filter path. */
    private static String entryOf(String entity, String[][] columns, QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        for (String[] column : columns) {
            paths.add(column[0]);
        }
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                paths.add(f.getProperty().toLowerCase());
            }
        }
        for (String path : paths) {
            DynamicProperty p = Meta.type(entity).getProperty(path.split("\\.")[0]);
            if (p != null && "entry".equals(p.getKind())) {
                return p.getName();
            }
        }
        return null;
    }

    private static List<Object> values(DynamicObject record, String entry, DynamicObject entryRow, String path) {
        String p = path.toLowerCase();
        if (entry != null && p.startsWith(entry + ".")) {
            return QFilter.resolve(entryRow, p.substring(entry.length() + 1));
        }
        return QFilter.resolve(record, p);
    }

    private static boolean passes(DynamicObject record, String entry, DynamicObject entryRow, QFilter[] filters) {
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && !f.test(path -> values(record, entry, entryRow, path))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ordering is done on the built rows, so each order-by item must name a selected column or its
     * alias, whereas the platform's query can also order by entity fields that are not selected.
     */
    private static void sort(List<DynamicObject> rows, String orderBy) {
        Comparator<DynamicObject> order = null;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            String key = parts[0].toLowerCase();
            Comparator<DynamicObject> c = (a, b) -> Values.compare(a.get(key), b.get(key));
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        rows.sort(order);
    }
}
