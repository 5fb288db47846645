/*
 * Stand-in for the shared treasury library's chart plug-in base: drawChart fills the chart control
 * named by getChartCtlName with getXValue as categories and each Number[] of getSeriesValue as one
 * bar series, styled through initSeriesStyle.
 */
package kd.tmc.fbp.formplugin.chart;

import java.util.List;

import kd.bos.form.chart.Chart;
import kd.bos.form.chart.Series;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractLineChartEdit extends AbstractFormPlugin {
    private static final String[] COLORS = {"#1890FF", "#52C41A", "#FAAD14", "#F5222D"};

    protected abstract String getXTitleName();

    protected abstract String getYTitleName();

    protected abstract String getChartCtlName();

    /** True puts the categories on the y axis. */
    protected boolean isSwitchXY() {
        return false;
    }

    protected abstract String[] getXValue();

    /** One Number[] per series. */
    protected abstract List<Object> getSeriesValue();

    protected void initSeriesStyle(int index, Chart chart, Series series, String color) {
    }

    protected void drawChart() {
        Chart chart = getControl(getChartCtlName());
        chart.clearData();
        chart.setCategories(getXValue(), isSwitchXY());
        List<Object> values = getSeriesValue();
        for (int i = 0; i < values.size(); i++) {
            Series series = chart.createSeries();
            series.setData((Number[]) values.get(i));
            initSeriesStyle(i, chart, series, COLORS[i % COLORS.length]);
        }
        chart.refresh();
    }
}
