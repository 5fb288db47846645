/* Stand-in for the host platform's field control: its must-input flag, shown in the transcript. */
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.host.HostView;

public class FieldEdit extends Control {

    public void setMustInput(boolean mustInput) {
        ((HostView) getView()).setMustInput(getKey(), mustInput);
    }
}
