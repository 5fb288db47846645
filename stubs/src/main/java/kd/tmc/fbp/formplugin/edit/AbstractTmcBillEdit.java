/*
 * Stand-in for the shared treasury library's bill-edit plug-in base: every posted-back value is
 * handed to the verifyInput hook with the field's key.
 */
package kd.tmc.fbp.formplugin.edit;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.events.BeforeFieldPostBackEvent;

public abstract class AbstractTmcBillEdit extends AbstractBillPlugIn {

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        verifyInput(e.getKey(), e.getValue(), e);
    }

    protected void verifyInput(String key, Object value, BeforeFieldPostBackEvent e) {
    }
}
