/* Stand-in for the host platform's label control: its text. */
package kd.bos.form.control;

import kd.bos.host.HostView;

public class Label extends Control {

    public void setText(String text) {
        ((HostView) getView()).setState("text", getKey(), text);
    }
}
