/* Stand-in for the host platform's data-set factory. */
package kd.bos.algo;

import java.util.List;

public class Algo {

    public static Algo create(String key) {
        return new Algo();
    }

    public DataSet createDataSet(List<Object[]> rows, RowMeta meta) {
        return new DataSet(meta, rows);
    }
}
