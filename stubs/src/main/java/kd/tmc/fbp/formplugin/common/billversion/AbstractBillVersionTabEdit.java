/*
 * Stand-in for the shared treasury library's version-history plug-in of a bill. Opened normally, the
 * bill's history tab lists its versions (initModifyInfo); clicking a row's version opens that version
 * read-only in a new tab (custom params openHistoryId and bizBillInfo, the form title, edit buttons
 * hidden), clicking its apply no opens the change request. Opened on a version, the form shows the
 * bill as that version kept it.
 */
package kd.tmc.fbp.formplugin.common.billversion;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;

public abstract class AbstractBillVersionTabEdit extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(getClickVersion(), getClickApplyNo());
    }

    /** On a version: the bill as that version kept it, the edit buttons hidden. */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object historyId = getView().getFormShowParameter().getCustomParams().get("openHistoryId");
        if (historyId == null) {
            return;
        }
        DynamicObject history = BillChangeHistoryHelper.getChangeHistoryById((Long) historyId, getHistoryEntity());
        DynamicObject bill = BillChangeHistoryHelper.deserializeBillInfo(history);
        IDataModel model = getModel();
        model.beginInit();
        for (IDataEntityProperty p : bill.getDataEntityType().getProperties()) {
            if (!"id".equals(p.getName()) && !p.getName().equals(getModifyEntryName())) {
                model.setValue(p.getName(), bill.get(p.getName()));
            }
        }
        model.endInit();
        getView().setVisible(false, getHiddenButton().toArray(new String[0]));
    }

    /** A click on a version or an apply no of the history tab (its current row). */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        int row = getModel().getEntryCurrentRowIndex(getModifyEntryName());
        if (row < 0) {
            return;
        }
        BillShowParameter param = new BillShowParameter();
        param.setStatus(OperationStatus.VIEW);
        if (getClickVersion().equals(key)) {
            param.setFormId(getView().getFormShowParameter().getFormId());
            param.setPkId(getModel().getValue("id"));
            param.setCaption(getFormTitle().getLocaleValue());
            param.setCustomParam("openHistoryId", getModel().getValue("h_id", row));
            param.setCustomParam("bizBillInfo", getBizBillInfo());
        } else if (getClickApplyNo().equals(key)) {
            param.setFormId(getApplyBillEntity());
            param.setPkId(getModel().getValue("h_applyid", row));
        } else {
            return;
        }
        getView().showForm(param);
    }

    /** Fills the history tab: one row per version, the fields of getShowFieldProp ("h_" from the version record, "a_" from the bill it kept; ".id" reads a reference's id). */
    protected void initModifyInfo() {
        IDataModel model = getModel();
        String entry = getModifyEntryName();
        boolean changed = model.getDataChanged();
        model.beginInit();
        model.deleteEntryData(entry);
        for (DynamicObject history : BillChangeHistoryHelper.getChangeHistories(model.getDataEntityType().getName(), model.getValue("id"), getHistoryEntity())) {
            DynamicObject bill = BillChangeHistoryHelper.deserializeBillInfo(history);
            int row = model.createNewEntryRow(entry);
            for (String prop : getShowFieldProp()) {
                String field = prop.endsWith(".id") ? prop.substring(0, prop.length() - 3) : prop;
                Object value = prop.startsWith("h_") ? history.get(prop.substring(2)) : bill.get(prop.substring(2));
                model.setValue(field, value, row);
            }
        }
        model.endInit();
        model.setDataChanged(changed);
    }

    protected String getHistoryEntity() {
        return "fcs_changehistory";
    }

    protected Map<String, String> getSecondEntryNameAndEntryKey() {
        return new HashMap<>();
    }

    protected abstract Map<String, String> getEntryNameAndEntryKey();

    protected abstract String getModifyTabName();

    protected abstract String getModifyEntryName();

    protected abstract List<String> getShowFieldProp();

    protected abstract String getClickVersion();

    protected abstract String getClickApplyNo();

    protected abstract List<String> getHiddenButton();

    protected abstract LocaleString getFormTitle();

    protected abstract String getBizBillInfo();

    protected abstract String getApplyBillEntity();
}
