/* Stand-in for the host platform's date field control: the pickable range, shown in the transcript. */
package kd.bos.form.field;

import java.util.Date;

import kd.bos.host.HostView;

public class DateEdit extends FieldEdit {

    public void setMinDate(Date date) {
        ((HostView) getView()).setState("min date", getKey(), date);
    }

    public void setMaxDate(Date date) {
        ((HostView) getView()).setState("max date", getKey(), date);
    }
}
