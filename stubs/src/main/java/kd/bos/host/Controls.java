/* Part of the stand-in host: creates the controls that a form's metadata names under "controls". */
package kd.bos.host;

import kd.bos.form.chart.Chart;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.TextEdit;

/**
 * Picks a control by the kind before any colon; "daterange" needs two comma-separated field keys,
 * and any other kind gives a plain Control.
 */
final class Controls {

    private Controls() {
    }

    static Control create(String kind) {
        String[] parts = kind.split(":", 2);
        switch (parts[0]) {
            case "tab":
                return new Tab();
            case "entrygrid":
                return new EntryGrid();
            case "basedata":
                return new BasedataEdit();
            case "date":
                return new DateEdit();
            case "text":
                return new TextEdit();
            case "chart":
                return new Chart();
            case "label":
                return new Label();
            case "filtergrid":
                return new FilterGrid();
            case "daterange":
                DateRangeEdit range = new DateRangeEdit();
                String[] keys = parts[1].split(",");
                range.setFieldKeys(keys[0], keys[1]);
                return range;
            default:
                return new Control();
        }
    }
}
