/* Stand-in for the shared treasury library's list plug-in base: the selection and the double-click hook. */
package kd.tmc.fbp.formplugin.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.HostListView;
import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractTmcListPlugin extends AbstractListPlugin {

    /** True: a double-clicked row does not open its bill. */
    protected boolean disableDoubleClick() {
        return false;
    }

    /** Whether the host may open a double-clicked row. */
    public final boolean allowsDoubleClick() {
        return !disableDoubleClick();
    }

    public List<Long> getSelectedIdList() {
        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow row : ((HostListView) getView()).getSelectedRows()) {
            ids.add((Long) row.getPrimaryKeyValue());
        }
        return ids;
    }

    public String getBillFormId() {
        return ((HostListView) getView()).getBillFormId();
    }
}
