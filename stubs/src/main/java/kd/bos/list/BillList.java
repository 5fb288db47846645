/* Stand-in for the host platform's bill list control: the rows a user selected, and a reload. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.host.HostListView;

public class BillList extends Control {

    public ListSelectedRowCollection getSelectedRows() {
        return ((HostListView) getView()).getSelectedRows();
    }

    public void refreshData() {
        ((HostListView) getView()).refresh();
    }

    public String getBillFormId() {
        return ((HostListView) getView()).getBillFormId();
    }
}
