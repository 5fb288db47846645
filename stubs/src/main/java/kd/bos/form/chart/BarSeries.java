/* Stand-in for the host platform's bar series of a chart. */
package kd.bos.form.chart;

public class BarSeries extends Series {
    private Label label = new Label();
    private String itemColor;
    private String barWidth;

    public Label getLabel() {
        return label;
    }

    public void setLabel(Label label) {
        this.label = label;
    }

    public void setItemColor(String itemColor) {
        this.itemColor = itemColor;
    }

    public void setBarWidth(String barWidth) {
        this.barWidth = barWidth;
    }

    @Override
    public String toString() {
        return super.toString() + " (" + itemColor + ", " + barWidth + ", " + label + ")";
    }
}
