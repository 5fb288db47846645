/* Stand-in for the host platform's row of a data set. */
package kd.bos.algo;

import java.math.BigDecimal;

import kd.bos.host.Values;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String field) {
        int i = meta.indexOf(field);
        if (i < 0) {
            throw new IllegalArgumentException("no column " + field);
        }
        return values[i];
    }

    public String getString(String field) {
        return Values.text(get(field));
    }

    public BigDecimal getBigDecimal(String field) {
        return Values.toDecimal(get(field));
    }

    public Long getLong(String field) {
        return Values.toLong(get(field));
    }
}
