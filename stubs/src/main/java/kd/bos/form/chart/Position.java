/* Stand-in for the host platform's position of a chart label. */
package kd.bos.form.chart;

public enum Position {
    right
}
