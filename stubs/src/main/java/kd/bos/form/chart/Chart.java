/* Stand-in for the host platform's bar chart control: categories and bar series, shown when refreshed. */
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.host.Transcript;

public class Chart extends Control {
    private String[] categories = new String[0];
    private boolean categoriesOnY;
    private final List<Series> series = new ArrayList<>();

    public void clearData() {
        series.clear();
    }

    /** The category names, on the x axis or (switched) on the y axis. */
    public void setCategories(String[] names, boolean onY) {
        this.categories = names;
        this.categoriesOnY = onY;
    }

    public BarSeries createSeries() {
        BarSeries s = new BarSeries();
        series.add(s);
        return s;
    }

    /** Shows the chart as drawn. */
    public void refresh() {
        Transcript.line(getKey() + " chart " + (categoriesOnY ? "y" : "x") + " axis " + Arrays.toString(categories) + " bars " + series);
    }
}
