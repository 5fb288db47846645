/* Stand-in for the host platform's columns of a data set; names match case-insensitively. */
package kd.bos.algo;

public class RowMeta {
    private final String[] names;

    public RowMeta(Field[] fields) {
        names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName().toLowerCase();
        }
    }

    RowMeta(String[] names) {
        this.names = names;
    }

    public String[] getFieldNames() {
        return names.clone();
    }

    /** The column of a name, or -1. */
    int indexOf(String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name.trim())) {
                return i;
            }
        }
        return -1;
    }
}
