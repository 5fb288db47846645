/* Stand-in for the host platform's grouping of a data set: the key columns plus the sums. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Values;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    private final List<String> sums = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field) {
        sums.add(field.toLowerCase());
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : source.rows) {
            Object[] key = new Object[keys.length];
            for (int i = 0; i < keys.length; i++) {
                key[i] = row[source.meta.indexOf(keys[i])];
            }
            Object[] out = groups.computeIfAbsent(Arrays.asList(key), k -> Arrays.copyOf(key, keys.length + sums.size()));
            for (int i = 0; i < sums.size(); i++) {
                BigDecimal v = Values.toDecimal(row[source.meta.indexOf(sums.get(i))]);
                Object total = out[keys.length + i];
                out[keys.length + i] = v == null ? total : total == null ? v : ((BigDecimal) total).add(v);
            }
        }
        String[] names = Arrays.copyOf(keys, keys.length + sums.size());
        for (int i = 0; i < sums.size(); i++) {
            names[keys.length + i] = sums.get(i);
        }
        return new DataSet(new RowMeta(names), new ArrayList<>(groups.values()));
    }
}
