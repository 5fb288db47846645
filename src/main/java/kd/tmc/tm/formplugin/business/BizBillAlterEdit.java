/*
 * Edit-form plugin that puts a modal confirmation step in front of the "alter" operation for the
 * defer and maudate operate types. The first alter is cancelled, and tm_businessbill_modify opens
 * with the current dates and spotrate_dey. closedCallBack writes the returned dates and rate back
 * to the model and re-invokes alter with user_confirmed, so the second pass runs. When it also
 * sets exchange_rate_changed, afterDoOperation warns if P&L history exists for the trade bill.
 */
package kd.tmc.tm.formplugin.business;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.tm.common.enums.BizOperateEnum;

public class BizBillAlterEdit extends AbstractTmcBillEdit {


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if ("alter".equals(operateKey)) {
            // 用户已在弹窗中确认，直接执行变更
            if (op.getOption().containsVariable("user_confirmed")) {
                return;
            }
            if (BizOperateEnum.defer.getValue().equals(this.getModel().getValue("operate"))
                    || BizOperateEnum.defer_n.getValue().equals(this.getModel().getValue("operate"))
                    || BizOperateEnum.defer_f.getValue().equals(this.getModel().getValue("operate"))
                    || BizOperateEnum.maudate.getValue().equals(this.getModel().getValue("operate"))
                    || BizOperateEnum.maudate_n.getValue().equals(this.getModel().getValue("operate"))
                    || BizOperateEnum.maudate_f.getValue().equals(this.getModel().getValue("operate"))) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("tm_businessbill_modify");
                showParameter.setCustomParam("operate", this.getModel().getValue("operate"));
                showParameter.setCustomParam("isdaterange", this.getModel().getValue("isdaterange"));
                // Range mode passes the start/end pair and single mode passes one date. The dialog
                // plugin reads exactly these keys.
                if ((boolean)this.getModel().getValue("isdaterange")) {
                    showParameter.setCustomParam("deydate_start", this.getModel().getValue("expired_start"));
                    showParameter.setCustomParam("deydate_end", this.getModel().getValue("expired_end"));
                } else {
                    showParameter.setCustomParam("deydate", this.getModel().getValue("expireddate"));
                }
                // The current rate is sent under deferexrate or maudateexrate depending on the
                // operate group. The dialog makes only the received key mandatory, and the
                // callback tells the two cases apart by key.
                if(BizOperateEnum.defer.getValue().equals(this.getModel().getValue("operate"))
                        || BizOperateEnum.defer_n.getValue().equals(this.getModel().getValue("operate"))
                        || BizOperateEnum.defer_f.getValue().equals(this.getModel().getValue("operate"))) {
                    showParameter.setCustomParam("deferexrate", this.getModel().getValue("spotrate_dey"));  // 当前存续业务的汇率
                } else {
                    showParameter.setCustomParam("maudateexrate", this.getModel().getValue("spotrate_dey"));  // 当前存续业务的汇率
                }
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setStatus(OperationStatus.EDIT);
                // The action id equals the form id so that closedCallBack can recognise this
                // dialog's return.
                CloseCallBack closeCallBack = new CloseCallBack(this, "tm_businessbill_modify");
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            }
            // Every unconfirmed alter is cancelled here, including one whose operate value matches
            // none of the six listed, which therefore gets no dialog.
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if ("alter".equals(formOperate.getOperateKey())) {
            // A null or failed result triggers the refresh operation instead of any rate warning.
            if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
                this.getView().invokeOperation("refresh");
            } else {
                DynamicObject tradeBill = (DynamicObject) this.getModel().getValue("tradebill");
                // The cast to Save gives access to the option that closedCallBack attached when it
                // re-invoked alter, which is where exchange_rate_changed travels.
                Save save = (Save) args.getSource();

                // 汇率已变更且存在历史损益数据时，提示用户汇率不一致
                if (save.getOption().containsVariable("exchange_rate_changed")
                        && QueryServiceHelper.exists("tbo_plinfo_history", new QFilter("tradebill", "=",
                        tradeBill.getPkValue()).toArray())) {

                    // The same history check drives two separate tips, shown for 5000 ms, whose
                    // wording depends on whether the operate is a defer or a maudate type.
                    if (BizOperateEnum.defer.getValue().equals(this.getModel().getValue("operate"))
                            || BizOperateEnum.defer_n.getValue().equals(this.getModel().getValue("operate"))
                            || BizOperateEnum.defer_f.getValue().equals(this.getModel().getValue("operate"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("展期汇率发生变更，需注意，浮动损益计算的汇率与历史数据计算的汇率不一致。", "BizBillAlterEdit_0", "tmc-tm-formplugin", new Object[0]), 5000);
                    }

                    if (BizOperateEnum.maudate.getValue().equals(this.getModel().getValue("operate"))
                            || BizOperateEnum.maudate_n.getValue().equals(this.getModel().getValue("operate"))
                            || BizOperateEnum.maudate_f.getValue().equals(this.getModel().getValue("operate"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("提前汇率发生变更，需注意，浮动损益计算的汇率与历史数据计算的汇率不一致。", "BizBillAlterEdit_1", "tmc-tm-formplugin", new Object[0]), 5000);
                    }
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("tm_businessbill_modify".equals(actionId)) {
            // The dialog returns data only from its btnok click, so a null here means it was
            // closed without confirming and nothing is altered.
            if (closedCallBackEvent.getReturnData() != null) {
                this.getView().invokeOperation("refresh");
                OperateOption option = OperateOption.create();
                Map<String, Object> data = (Map) closedCallBackEvent.getReturnData();

                // 用户输入的汇率与原汇率不一致时，标记汇率已变更
                BigDecimal originalExRate = (BigDecimal) this.getModel().getValue("spotrate_dey");
                if (EmptyUtil.isNoEmpty(data.get("deferexrate"))
                        && originalExRate.compareTo((BigDecimal) data.get("deferexrate")) != 0) {

                    option.setVariableValue("exchange_rate_changed", "yes");  // 币对币汇率变化
                }
                if (EmptyUtil.isNoEmpty(data.get("maudateexrate"))
                        && originalExRate.compareTo((BigDecimal) data.get("maudateexrate")) != 0) {

                    option.setVariableValue("exchange_rate_changed", "yes");  // 币对币汇率变化
                }

                // Writes the dialog's dates back using the same isdaterange mode that chose which
                // keys were sent.
                if ((boolean) this.getModel().getValue("isdaterange")) {
                    this.getModel().setValue("expired_start", data.get("deydate_start"));
                    this.getModel().setValue("expired_end", data.get("deydate_end"));
                } else {
                    this.getModel().setValue("expireddate", data.get("deydate"));
                }
                if (EmptyUtil.isNoEmpty(data.get("deferexrate"))) {
                    this.getModel().setValue("spotrate_dey", data.get("deferexrate"));
                }
                if (EmptyUtil.isNoEmpty(data.get("maudateexrate"))) {
                    this.getModel().setValue("spotrate_dey", data.get("maudateexrate"));
                }
                // Without user_confirmed, the re-invoked alter would be cancelled again and the
                // dialog would reopen.
                option.setVariableValue("user_confirmed","yes");
                this.getView().invokeOperation("alter",option);
            }
        }
    }

}
