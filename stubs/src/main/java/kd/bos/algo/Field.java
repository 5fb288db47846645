/* Stand-in for the host platform's column of a data set. */
package kd.bos.algo;

public class Field {
    private final String name;

    public Field(String name, DataType type) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
