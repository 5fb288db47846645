/* Stand-in for the host platform's column types of a data set (not checked here). */
package kd.bos.algo;

public final class DataType {
    public static final DataType LongType = new DataType();
    public static final DataType BigDecimalType = new DataType();

    private DataType() {
    }
}
