/* Stand-in for the host platform's label of a chart series. */
package kd.bos.form.chart;

public class Label {
    private Boolean show = Boolean.FALSE;
    private Position position;

    public void setShow(Boolean show) {
        this.show = show;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    @Override
    public String toString() {
        return Boolean.TRUE.equals(show) ? "labels " + position : "no labels";
    }
}
