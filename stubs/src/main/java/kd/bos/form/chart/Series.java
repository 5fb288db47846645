/* Stand-in for the host platform's chart series: its values. */
package kd.bos.form.chart;

import java.util.Arrays;

public class Series {
    private Number[] data = new Number[0];

    public void setData(Number[] data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return Arrays.toString(data);
    }
}
