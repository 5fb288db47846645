/*
 * Keeps the settle date and settle delay of a forex spot settlement bill in step, using the bill's
 * work calendar. A new bill with no request number gets its settle date computed before binding.
 * Later, changes to bizdate, settledelay, workcalendar or workingplan recompute settledate from
 * bizdate plus the delay. A hand-edited settledate works the other way and recomputes the delay.
 */
package kd.tmc.tm.formplugin.forex;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.DateEdit;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.helper.wc.WorkdayCalDispatchHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.tm.common.helper.CalendarHelper;

/**
 * <p>外汇即期交割</p>
 */
public class ForexSpotAdjustPlugin extends AbstractTmcBillEdit {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //新增且无申请单号
        if (getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW) && EmptyUtil.isEmpty(this.getModel().getValue("reqnoteno"))) {
            //计算交割日
            callSettleDate();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        ChangeData changeData = args.getChangeSet()[0];
        String propName = args.getProperty().getName();
        Object newValue = changeData.getNewValue();
        switch (propName) {
            case "bizdate":
                //交易日
                Date bizdate = (Date) newValue;
                if(EmptyUtil.isNoEmpty(bizdate)){
                    DateEdit edit = getView().getControl("settledate");
                    // Once a trade date is set, settle dates earlier than it can no longer be
                    // picked.
                    edit.setMinDate(bizdate);

                }
                callSettleDate();
                break;
            case "settledelay":
            case "workcalendar":
            case "workingplan":
                callSettleDate();
                break;
            case "settledate":
                //交割日
                if (EmptyUtil.isNoEmpty(newValue) && !WorkdayCalDispatchHelper.isWorkDay(CalendarHelper.get(getModel()), (Date) newValue)) {
                    // A non-working settle date only raises a warning; the value stays.
                    getView().showTipNotification(ResManager.loadKDString("注意：选择的交割日期为非工作日。", "DeliveryDate_NoWorkDate", "tmc-tm-formplugin"));
                }
                //计算交割延期
                callSettleDelay();
                break;
        }
    }

    private void callSettleDate() {
        //交易日
        Date bizDate = (Date) getModel().getValue("bizdate");
        DynamicObjectCollection wc = CalendarHelper.get(getModel());
        if (EmptyUtil.isNoEmpty(bizDate)) {
            //交割延期
            int settleDelay = (int) getModel().getValue("settledelay");
            // bizdate is truncated before the shift by settledelay working days. Nothing is set
            // when bizdate is empty.
            Date settleDate = TradeBusinessHelper.callSettleDelayDate(wc, TcDateUtils.truncateDate(bizDate), settleDelay);
            getModel().setValue("settledate", settleDate);
        }
    }

    private void callSettleDelay() {
        //交易日
        Date bizdate = (Date) getModel().getValue("bizdate");
        //交割日
        Date settledate = (Date) getModel().getValue("settledate");
        DynamicObjectCollection wc = CalendarHelper.get(getModel());
        // The delay is written without a change event. Otherwise the settledelay case in
        // propertyChanged would recompute settledate and could overwrite the date just entered.
        if (EmptyUtil.isNoEmpty(bizdate) && EmptyUtil.isNoEmpty(settledate)) {
            //交割延期
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "settledelay", TradeBusinessHelper.callSettleDelayDay(wc, bizdate, settledate));
        }
    }
}
