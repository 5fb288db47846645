/* Stand-in for the host platform's tab container. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.host.Transcript;

public class Tab extends Control {
    private final List<TabSelectListener> listeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public List<TabSelectListener> getTabSelectListeners() {
        return listeners;
    }

    /**
     * Here it only writes a transcript line; the real Tab switches the shown tab.
     */
    public void activeTab(String tabKey) {
        Transcript.line("active tab " + tabKey);
    }
}
