/*
 * Stand-in for the host platform's in-memory data set: rows under a row meta. Every operation gives a
 * new data set, so a data set can be iterated again. Expressions (addField, filter) are one binary
 * operation (* / + - >= <= > < = !=) on columns and numbers.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.host.Values;

public class DataSet implements Iterable<Row> {
    private static final String[] OPERATORS = {">=", "<=", "!=", "=", ">", "<", "+", "-", "*", "/"};
    final RowMeta meta;
    final List<Object[]> rows;

    DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        Iterator<Object[]> it = rows.iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new Row(meta, it.next());
            }
        };
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /** Releases the query's result; rows held in memory need nothing released. */
    public void close() {
    }

    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(rows));
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public GroupbyDataSet groupBy(String[] keys) {
        return new GroupbyDataSet(this, keys == null ? new String[0] : keys);
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right, false);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, true);
    }

    public DataSet distinct() {
        Set<List<Object>> seen = new LinkedHashSet<>();
        for (Object[] row : rows) {
            seen.add(Arrays.asList(row));
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object> row : seen) {
            out.add(row.toArray());
        }
        return new DataSet(meta, out);
    }

    /** A new column holding the expression's value on each row. */
    public DataSet addField(String expr, String alias) {
        String[] names = Arrays.copyOf(meta.getFieldNames(), meta.getFieldNames().length + 1);
        names[names.length - 1] = alias.toLowerCase();
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            Object[] values = Arrays.copyOf(row, row.length + 1);
            values[row.length] = eval(expr, row);
            out.add(values);
        }
        return new DataSet(new RowMeta(names), out);
    }

    /** The rows on which the expression is true. */
    public DataSet filter(String expr) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            if (Boolean.TRUE.equals(eval(expr, row))) {
                out.add(row);
            }
        }
        return new DataSet(meta, out);
    }

    /**
     * Unlike the platform's data set, whose expressions can combine several operations, this stub
     * evaluates one: it splits the text at the first operator, in OPERATORS order, found after the
     * first character. So "a+b*c" splits at "+", and "b*c" is read as a single operand.
     */
    private Object eval(String expr, Object[] row) {
        for (String op : OPERATORS) {
            int at = expr.indexOf(op, 1);
            if (at < 0) {
                continue;
            }
            BigDecimal a = operand(expr.substring(0, at), row);
            BigDecimal b = operand(expr.substring(at + op.length()), row);
            if (a == null || b == null) {
                return op.length() == 2 || "=<>".contains(op) ? Boolean.FALSE : null;
            }
            switch (op) {
                case ">=": return a.compareTo(b) >= 0;
                case "<=": return a.compareTo(b) <= 0;
                case "!=": return a.compareTo(b) != 0;
                case "=": return a.compareTo(b) == 0;
                case ">": return a.compareTo(b) > 0;
                case "<": return a.compareTo(b) < 0;
                case "+": return a.add(b);
                case "-": return a.subtract(b);
                case "*": return a.multiply(b);
                default: return a.divide(b, MathContext.DECIMAL128);
            }
        }
        return operand(expr, row);
    }

    private BigDecimal operand(String text, Object[] row) {
        String t = text.trim();
        int column = meta.indexOf(t);
        return Values.toDecimal(column >= 0 ? row[column] : t);
    }
}
