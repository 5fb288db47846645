/* Stand-in for the host platform's entry grid: the selected rows and row colours. */
package kd.bos.form.control;

import kd.bos.host.Transcript;

public class EntryGrid extends Control {
    private int[] selected = new int[0];

    public void selectRows(int[] rows, int focusRow) {
        selected = rows.clone();
    }

    public int[] getSelectRows() {
        return selected.clone();
    }

    public void setRowBackcolor(String color, int[] rows) {
        Transcript.line(getKey() + " rows " + java.util.Arrays.toString(rows) + " colour " + color);
    }
}
