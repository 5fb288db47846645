/* Stand-in for the host platform's join of two data sets on one column each (left keeps unmatched rows). */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Values;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final boolean keepLeft;
    private String leftKey;
    private String rightKey;
    private String[] leftFields;
    private String[] rightFields = new String[0];

    JoinDataSet(DataSet left, DataSet right, boolean keepLeft) {
        this.left = left;
        this.right = right;
        this.keepLeft = keepLeft;
        this.leftFields = left.meta.getFieldNames();
    }

    public JoinDataSet on(String leftKey, String rightKey) {
        this.leftKey = leftKey;
        this.rightKey = rightKey;
        return this;
    }

    /** The columns of the result, each taken from the left side or else the right. */
    public JoinDataSet select(String[] fields) {
        this.leftFields = fields;
        this.rightFields = new String[0];
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : left.rows) {
            boolean matched = false;
            for (Object[] r : right.rows) {
                if (Values.same(l[left.meta.indexOf(leftKey)], r[right.meta.indexOf(rightKey)])) {
                    matched = true;
                    out.add(pick(l, r));
                }
            }
            if (!matched && keepLeft) {
                out.add(pick(l, null));
            }
        }
        String[] names = new String[leftFields.length + rightFields.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = (i < leftFields.length ? leftFields[i] : rightFields[i - leftFields.length]).toLowerCase();
        }
        return new DataSet(new RowMeta(names), out);
    }

    private Object[] pick(Object[] l, Object[] r) {
        Object[] row = new Object[leftFields.length + rightFields.length];
        for (int i = 0; i < leftFields.length; i++) {
            int at = left.meta.indexOf(leftFields[i]);
            row[i] = at >= 0 ? l[at] : r == null ? null : r[right.meta.indexOf(leftFields[i])];
        }
        for (int i = 0; i < rightFields.length; i++) {
            row[leftFields.length + i] = r == null ? null : r[right.meta.indexOf(rightFields[i])];
        }
        return row;
    }
}
