/*
 * Drives the spot foreign-exchange request note card, building on the edit rules inherited from
 * RequestNoteEdit. Both currency fields route through beforeF7Select, which chooses an "in" or
 * "not in" currency filter from the business type. The apply delivery date defaults to two working
 * days after the trade date in three cases: on new data, on new spotinfo rows, and when spbizdate
 * changes. Other field changes go to inherited helpers with this form's field names. A delivery
 * date is rejected on post-back when no trade date exists or when it falls before that date.
 */
package kd.tmc.tm.formplugin.requestnote;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.tmc.fbp.common.helper.wc.WorkdayCalDispatchHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.common.enums.ForexBizTypeEnum;

/**
 * 即期外汇申请单卡片插件
 *
 */
public class ReqNoteSpotEdit extends RequestNoteEdit implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // The parent registration runs first, then this plugin adds itself as the F7 listener for
        // both currency fields.
        super.registerListener(e);
        BasedataEdit spcurrin = this.getView().getControl("spotcurrencytypein");
        spcurrin.addBeforeF7SelectListener(this);
        BasedataEdit spcurrout = this.getView().getControl("spotcurrencytypeout");
        spcurrout.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Covers the spotinfo rows the new record already has, since afterAddRow fires only for
        // rows added later.
        DynamicObjectCollection spotInfos = this.getModel().getEntryEntity("spotinfo");
        for (int i = 0; i < spotInfos.size(); i++) {
            this.setApplyDeliveryDate(i);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        String name = entryProp.getName();
        if (EmptyUtil.equals(name, "spotinfo")) {
            // Only the first inserted row gets a default delivery date.
            int insertRow = e.getRowDataEntities()[0].getRowIndex();
            this.setApplyDeliveryDate(insertRow);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the set is handled, and its row index is passed to every
        // helper.
        ChangeData changeData = e.getChangeSet()[0];
        int focusRow = changeData.getRowIndex();
        switch (name) {
            /* 常规界面规则调整 */
            case "spotbusinesstype":
                this.setDeftCurrency("spotinfo", changeData);
                break;
            case "spotcurrencytypein":
                this.doAfterCurrChange(focusRow,
                        "spotamountin",
                        "spotcurrencytypein",
                        "spotcurrencytypeout",
                        "spotexchangequotation");
                break;
            case "spotcurrencytypeout":
                this.doAfterCurrChange(focusRow,
                        "spotamountout",
                        "spotcurrencytypein",
                        "spotcurrencytypeout",
                        "spotexchangequotation");
                break;
            case "spotamountin":
                this.clearAmount(focusRow, "spotamountin", "spotamountout");
                break;
            case "spotamountout":
                this.clearAmount(focusRow, "spotamountout", "spotamountin");
                break;
            case "spotexchangequotation":
                this.setRateEnable(focusRow,
                        "spotexchangequotation",
                        "spotexpectratebottom",
                        "spotexpectratetop");
                // When the quotation changes, both expected-rate bounds in that row are reset to
                // null.
                this.getModel().setValue("spotexpectratebottom", null, focusRow);
                this.getModel().setValue("spotexpectratetop", null, focusRow);
                break;
            /* 交易日变化后，申请交割日默认为交易日后第二个工作日 */
            case "spbizdate":
                this.setApplyDeliveryDate(focusRow);
                break;
            case "spotapplydeliverydate":
                this.checkDelDate(focusRow, "spbizdate", "spotapplydeliverydate");
                break;
            case "spotexpectratetop":
                // The third argument names the field that just changed, so checkRate knows which
                // bound was edited.
                this.checkRate(focusRow,
                        "spotexpectratebottom",
                        "spotexpectratetop",
                        "spotexpectratetop");
                break;
            case "spotexpectratebottom":
                this.checkRate(focusRow,
                        "spotexpectratebottom",
                        "spotexpectratetop",
                        "spotexpectratebottom");
                break;
            default:
                break;
        }
    }

    private void setApplyDeliveryDate(int focusRow) {
        // Leaves the delivery date untouched when the row has no trade date.
        Date bizDate = (Date) this.getModel().getValue("spbizdate", focusRow);
        if (EmptyUtil.isNoEmpty(bizDate)) {
            this.getModel().setValue("spotapplydeliverydate",
                    WorkdayCalDispatchHelper.getNextWorkDate(null, bizDate, 2), focusRow);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = ((BasedataEdit) evt.getSource()).getKey();
        if ("spotcurrencytypein".equals(key) || "spotcurrencytypeout".equals(key)) {
            // The business type is read without a row index.
            String busType = (String) this.getModel().getValue("spotbusinesstype");
            // 业务类型为卖时的买入币种、为买时的卖出币种，按 in 条件过滤，其余按 not in 过滤
            if (ForexBizTypeEnum.sell.getValue().equals(busType)
                    && "spotcurrencytypein".equals(key)) {
                this.getCurrType(evt, "in");
            } else if (ForexBizTypeEnum.buy.getValue().equals(busType)
                    && "spotcurrencytypeout".equals(key)) {
                this.getCurrType(evt, "in");
            } else {
                this.getCurrType(evt, "not in");
            }
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control) e.getSource();
        String key = source.getKey();
        Object v = e.getValue();
        switch (key) {
            // 需先输入交易日，且申请交割日不能早于交易日
            case "spotapplydeliverydate":
                // The trade date is read without a row index, while the reset uses the posted
                // row's index.
                if (EmptyUtil.isEmpty(this.getModel().getValue("spbizdate"))) {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请先输入交易日。", "ReqNoteSpotEdit_1", "tmc-tm-formplugin",  new Object[]{}));
                    this.getView().updateView("spotapplydeliverydate", e.getRowIndex());
                } else if (EmptyUtil.isNoEmpty(v)
                        && TcDateUtils.stringToDate((String) v, "yyyy-MM-dd")
                        .before((Date) this.getModel().getValue("spbizdate"))) {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("交割日不能小于交易日。", "ReqNoteSpotEdit_2", "tmc-tm-formplugin",  new Object[]{}));
                    this.getView().updateView("spotapplydeliverydate", e.getRowIndex());
                }
                break;
            default:
                break;
        }
    }
}
