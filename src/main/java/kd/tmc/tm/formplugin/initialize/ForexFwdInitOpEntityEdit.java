/*
 * Keeps the lifecycle-operation grid "operateentity" consistent with the bill's header fields and
 * with itself. Before a row value reaches the model, beforeFieldPostBack checks it against date,
 * amount or calc-method rules that depend on the row's operate_op; a rejected value is cancelled
 * and the cell is redrawn. After a value changes, refreshOperateEntity repairs every row, clearing
 * or resetting values that no longer fit, and afterDoOperation renumbers rows as an outline after
 * rows are added or removed. Rows form a tree through "pid", which holds a parent row's "id": root
 * rows are checked against header dates chosen by "isdaterange", child rows against their parent
 * row's values.
 */
package kd.tmc.tm.formplugin.initialize;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.InsertEntry;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.enums.ExRateCalMethodEnum;

/**
 * Acts as both the bill plug-in and the F7 listener. It holds no fields, so every rule reads
 * current values straight from getModel() each time it runs, and the rules share no state between
 * calls.
 */
public class ForexFwdInitOpEntityEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // The super call runs first so that listeners registered by the base class stay in place;
        // this method only adds one more.
        super.registerListener(e);
        // 绑定F7选择事件
        BasedataEdit plCurrency = this.getView().getControl("plcurrency_op");
        // Registers this plug-in as the before-F7 listener of the plcurrency_op base-data field,
        // so beforeF7Select can narrow that picker's list. It assumes the control is a
        // BasedataEdit.
        plCurrency.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        // Only the first entry of the change set is read. rowIndex is therefore the row of that
        // change, and header fields simply ignore it.
        ChangeData changeData = args.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();

        // Every header or row field that any refresh rule reads ends in refreshOperateEntity,
        // which rechecks all rows, not only the changed one, because a header change can
        // invalidate child rows as well as root rows.
        switch (propName) {
            case "pair":
            case "bizdate":
            case "deliverydate":
            case "deliverydate_start":
            case "deliverydate_end":
            case "operate_op":
            case "opdate_op":
            case "exrate_op":
            case "calcmethod_op":
            case "fwdexrate":
                refreshOperateEntity();
                break;
            // On a row, a single delivery date and a delivery range exclude each other: setting
            // the date clears both range ends without raising change events. updateView then
            // redraws the combined range control, which shows those two fields.
            case "deliverydate_op":
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                        "deliverydate_start_op", null, rowIndex);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                        "deliverydate_end_op",null, rowIndex);
                this.getView().updateView("deliverydaterange_op", rowIndex);
                refreshOperateEntity();
                break;
            // The reverse of the case above: editing either end of the range clears the single
            // date. Because setValWithoutPropChgEvt is used, these clears do not re-enter
            // propertyChanged and cannot loop between the two cases.
            case "deliverydate_end_op":
            case "deliverydate_start_op":
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                        "deliverydate_op",null, rowIndex);
                refreshOperateEntity();
                break;
            case "plcurrency_op":
            case "pl_op":
                // plcurrency_op is read with the row index because it is a row field, while
                // basecurrency is a header field and is read without one.
                DynamicObject plCurrency = (DynamicObject) this.getModel().getValue("plcurrency_op", rowIndex);
                DynamicObject baseCurrency = (DynamicObject) this.getModel().getValue("basecurrency");
                // Currencies are compared by id. When they match, the P&L amount is already in the
                // base currency and is copied into localcurrencypl_op; otherwise, or when either
                // currency is empty, that column is left as it is.
                if(!EmptyUtil.isAnyoneEmpty(plCurrency, baseCurrency) && plCurrency.getLong("id") == baseCurrency.getLong("id")){
                    this.getModel().setValue("localcurrencypl_op", this.getModel().getValue("pl_op", rowIndex), rowIndex);
                }
                break;
        }
    }

    /**
     * After insertEntry, deleteEntry or newEntry, rewrites no_op on every row as an outline number
     * built from the pid tree. Other operations leave the numbers untouched.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate)afterDoOperationEventArgs.getSource();
        if("insertEntry".equalsIgnoreCase(formOperate.getOperateKey()) || "deleteEntry".equalsIgnoreCase(formOperate.getOperateKey())
                || "newEntry".equalsIgnoreCase(formOperate.getOperateKey())){
            // An empty grid has nothing to number, and get(0) below needs at least one row.
            if(this.getModel().getEntryRowCount("operateentity") == 0){
                return;
            }
            // Row 0 is always numbered "1" and treated as the first top-level row.
            // lastRowTopNodeNo holds the last top-level number handed out, so the next root row
            // gets that number plus one.
            this.getModel().setValue("no_op","1",0);
            String lastRowTopNodeNo = "1";
            // rowId2NoMap maps a row id to its assigned number, and rowId2ChildrenCountMap counts
            // the children seen so far for each pid. Both grow as rows are visited in grid order,
            // so a child finds its parent's number only if the parent sits above it.
            Map<Object,String> rowId2NoMap = new HashMap<>(4);
            Map<Object, Integer> rowId2ChildrenCountMap = new HashMap<>(2);
            rowId2NoMap.put(this.getModel().getEntryEntity("operateentity").get(0).get("id"), "1");
            for(int i = 1; i < this.getModel().getEntryRowCount("operateentity"); i++){
                Object pid = this.getModel().getValue("pid", i);
                Integer childrenCount = rowId2ChildrenCountMap.get(pid);
                // The first child of a parent gets count 1, the next gets 2, and so on. Root rows
                // also bump a counter under their own pid value, but that counter is never used to
                // build a number.
                childrenCount = childrenCount == null ? 1 : childrenCount + 1;
                rowId2ChildrenCountMap.put(pid,childrenCount);
                String parentNo = rowId2NoMap.get(pid);
                String currentRowNo;
                // A pid with no numbered row, as on a root row, makes this row the next top-level
                // number. Example: rows A(root), B(child of A), C(child of A), D(root), E(child of
                // B) are numbered 1, 1.1, 1.2, 2 and 1.1.1 in that order.
                if(EmptyUtil.isEmpty(parentNo)){
                    currentRowNo = (Integer.parseInt(lastRowTopNodeNo) + 1)+"";
                    lastRowTopNodeNo = currentRowNo;
                }else{
                    currentRowNo = parentNo + "." + childrenCount;
                }
                // The new row's id is stored so that its own children, further down the grid, can
                // build "n.m" numbers from it.
                Object currentRowId = this.getModel().getEntryEntity("operateentity").get(i).get("id");
                rowId2NoMap.put(currentRowId,currentRowNo);
                this.getModel().setValue("no_op",currentRowNo,i);
            }
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent beforeFieldPostBackEvent) {
        // Dispatches on the key of the control that posted the value. Each helper may cancel the
        // event and call updateView to put the model's old value back on screen. Keys not listed
        // pass through with no check.
        Control source = (Control) beforeFieldPostBackEvent.getSource();
        String key = source.getKey();
        switch (key){
            case "operate_op":
                beforeFieldPostBack_operate(beforeFieldPostBackEvent);
                break;
            case "opdate_op":
                beforeFieldPostBack_opDate(beforeFieldPostBackEvent);
                break;
            case "deliverydate_op":
                beforeFieldPostBack_deliveryDate(beforeFieldPostBackEvent);
                break;
            case "deliverydaterange_op":
                beforeFieldPostBack_deliveryDateRange(beforeFieldPostBackEvent);
                break;
            case "exrate_op":
                beforeFieldPostBack_exRate(beforeFieldPostBackEvent);
                break;
            case "amount_op":
                beforeFieldPostBack_amount(beforeFieldPostBackEvent);
                break;
            case "calcmethod_op":
                beforeFieldPostBack_calcMethod(beforeFieldPostBackEvent);
                break;
            case "settledate_op":
                beforeFieldPostBack_settleDate(beforeFieldPostBackEvent);
                break;
            case "resamt":
                beforeFieldPostBack_resAmt(beforeFieldPostBackEvent);
            default:
        }
    }

    /**
     * Checks a resamt post-back. It reads no row index, so resamt is handled as a single field
     * rather than a grid cell.
     */
    private void beforeFieldPostBack_resAmt(BeforeFieldPostBackEvent beforeFieldPostBackEvent){
        Control source = (Control) beforeFieldPostBackEvent.getSource();
        String key = source.getKey();
        Object value = beforeFieldPostBackEvent.getValue();//回传值

        // Posted values arrive as strings; an empty value is taken as zero.
        BigDecimal resAmt = EmptyUtil.isNoEmpty(value)? new BigDecimal((String) value) : BigDecimal.ZERO;
        // The reference is row 0 of amount_bs, but only when entry_bs has exactly two rows;
        // otherwise it is BigDecimal.ZERO.
        BigDecimal amount = this.getModel().getEntryRowCount("entry_bs") == 2 ?
                (BigDecimal)this.getModel().getValue("amount_bs", 0) : BigDecimal.ZERO;

        // 金额不能大于交易金额
        if (!EmptyUtil.isAnyoneEmpty(resAmt, amount) && resAmt.compareTo(amount) > 0) {
            // The tip asks for an amount above 0 and no larger than the trade amount, but this
            // code only tests the upper limit.
            this.getView().showTipNotification(
                    ResManager.loadKDString("金额应大于0且小于等于交易金额，请重新录入。",
                            "ForexFwdInitOpEntityEdit_0", "tmc-tm-formplugin"),3000);
            beforeFieldPostBackEvent.setCancel(true);
            this.getView().updateView(key);
        }
    }

    /**
     * Checks settledate_op against the row's opdate_op and, for some operations, against the
     * delivery date. An empty value is accepted without any check.
     */
    private void beforeFieldPostBack_settleDate(BeforeFieldPostBackEvent beforeFieldPostBackEvent){
        Control source = (Control) beforeFieldPostBackEvent.getSource();
        String key = source.getKey();
        Object value = beforeFieldPostBackEvent.getValue();//回传值
        int index = beforeFieldPostBackEvent.getRowIndex();
        DynamicObject row = this.getModel().getEntryEntity("operateentity").get(index);
        // Posted dates are strings in yyyy-MM-dd form and are parsed with that pattern before any
        // comparison.
        Date settleDate = EmptyUtil.isNoEmpty(value)? DateUtils.stringToDate((String)value,"yyyy-MM-dd") : null;
        if (settleDate == null) {
            return;
        }
        Date opDate = (Date)this.getModel().getValue("opdate_op", index);

        // 生命周期操作-平仓，结算日>=生命周期交易日
        if(BizOperateEnum.flat.getValue().equals(row.get("operate_op"))){
            if(opDate != null && (settleDate.compareTo(opDate) < 0)){
                this.getView().showTipNotification(ResManager.loadKDString("“%1$s”应大于或等于“%2$s”。",
                        "ForexFwdInitOpEntityEdit_1", "tmc-tm-formplugin", new Object[]{this.getModel().getProperty(key).getDisplayName().getLocaleValue(),DateUtils.formatString(opDate, "yyyy-MM-dd")}),3000);
                beforeFieldPostBackEvent.setCancel(true);
                this.getView().updateView(key, index);
            }
        }
        // 生命周期操作-提前交割、提前、展期
        else if(BizOperateEnum.bdelivery.getValue().equals(row.get("operate_op"))
                || BizOperateEnum.defer.getValue().equals(row.get("operate_op"))
                || BizOperateEnum.maudate.getValue().equals(row.get("operate_op"))){
            // 交割日
            Date deliveryDateOrEndDeliveryDate = getDeliveryDateOrEndDeliveryDate(index);
            // For bdelivery, defer and maudate rows, the settle date must also not pass the
            // delivery date, or the range end, from getDeliveryDateOrEndDeliveryDate. The two
            // checks are separate ifs, so one input can raise both tips. Rows with expiredey or no
            // operation get no check here.
            if(opDate != null && (settleDate.compareTo(opDate) < 0)){
                this.getView().showTipNotification(ResManager.loadKDString("“%1$s”应大于或等于“%2$s”。",
                        "ForexFwdInitOpEntityEdit_1", "tmc-tm-formplugin", new Object[]{this.getModel().getProperty(key).getDisplayName().getLocaleValue(),DateUtils.formatString(opDate, "yyyy-MM-dd")}),3000);
                beforeFieldPostBackEvent.setCancel(true);
                this.getView().updateView(key, index);
            }
            // The upper bound is inclusive: a settle date equal to the delivery date or range end
            // is accepted.
            if(deliveryDateOrEndDeliveryDate != null && (settleDate.compareTo(deliveryDateOrEndDeliveryDate) > 0)){
                this.getView().showTipNotification(ResManager.loadKDString("“%1$s”应小于或等于“%2$s”。",
                        "ForexFwdInitOpEntityEdit_2", "tmc-tm-formplugin", new Object[]{this.getModel().getProperty(key).getDisplayName().getLocaleValue(),DateUtils.formatString(deliveryDateOrEndDeliveryDate, "yyyy-MM-dd")}),3000);
                beforeFieldPostBackEvent.setCancel(true);
                this.getView().updateView(key, index);
            }
        }
    }

    /**
     * Validates deliverydate_op for the row's operation. The checks are sequential ifs, and only a
     * failed opdate check returns early, so one value can collect several tips and cancels.
     */
    private void beforeFieldPostBack_deliveryDate(BeforeFieldPostBackEvent beforeFieldPostBackEvent){
        Control source = (Control) beforeFieldPostBackEvent.getSource();
        String key = source.getKey();
        Object value = beforeFieldPostBackEvent.getValue();//回传值
        int index = beforeFieldPostBackEvent.getRowIndex();
        DynamicObject row = this.getModel().getEntryEntity("operateentity").get(index);
        Date date = EmptyUtil.isNoEmpty(value)? DateUtils.stringToDate((String)value,"yyyy-MM-dd") : null;
        // 操作：平仓，交割日为空
        if(BizOperateEnum.flat.getValue().equals(row.get("operate_op"))){
            // Flat rows never take a delivery date, so any post-back, even clearing, is cancelled
            // and redrawn. The code does not return, and the checks below still run.
            beforeFieldPostBackEvent.setCancel(true);
            this.getView().updateView(key, index);
        }
        // 交割日 >= 生命周期交易日
        Date opDate = row.getDate("opdate_op");
        // Applies to every operation: a delivery date before the row's opdate_op is rejected, and
        // processing stops so no second tip appears.
        if(opDate != null && (date !=null && date.compareTo(opDate) < 0 )){
            this.getView().showTipNotification(ResManager.loadKDString("“%1$s”应大于或等于“%2$s”。",
                    "ForexFwdInitOpEntityEdit_1", "tmc-tm-formplugin", new Object[]{this.getModel().getProperty(key).getDisplayName().getLocaleValue(),DateUtils.formatString(opDate, "yyyy-MM-dd")}),3000);
            beforeFieldPostBackEvent.setCancel(true);
            this.getView().updateView(key, index);
            return;
        }
        // 操作：到期交割，交割日不能为空，且 >= 原交割日或起始交割日
        if(BizOperateEnum.expiredey.getValue().equals(row.get("operate_op"))){
            // For expiredey rows an empty value is cancelled. The later comparisons still run with
            // date null, and each of them skips on null.
            if(date == null){
                this.getView().showTipNotification(ResManager.loadKDString("到期交割操作的交割日不能为空。",
                        "ForexFwdInitOpEntityEdit_3", "tmc-tm-formplugin"),3000);
                beforeFieldPostBackEvent.setCancel(true);
                this.getView().updateView(key, index);
            }
            Date deliveryDate = null;
            Date startDeliveryDate = null;
            // The reference date comes from the header for root rows and from the parent row for
            // child rows. For a root row it is the range start when isdaterange is true, else
            // deliverydate; for a child row it is the parent's range start if set, else its single
            // delivery date. Exactly one of the two locals is filled.
            if(EmptyUtil.isEmpty(row.get("pid"))){
                if ((Boolean) this.getModel().getValue("isdaterange")) {
                    startDeliveryDate = (Date) this.getModel().getValue("deliverydate_start");
                }else{
                    deliveryDate = (Date) this.getModel().getValue("deliverydate");
                }
            }else{
                // 子节点
                DynamicObject parentRow = getParentRow(index);
                if(EmptyUtil.isNoEmpty(parentRow.getDate("deliverydate_start_op"))){
                    // 分段
                    startDeliveryDate = parentRow.getDate("deliverydate_start_op");
                }else{
                    deliveryDate = parentRow.getDate("deliverydate_op");
                }
            }
            // This and the next check enforce the same rule, delivery date >= reference; they
            // differ only in which reference date the tip quotes.
            if(deliveryDate != null && date != null && (date.compareTo(deliveryDate) < 0)){
                this.getView().showTipNotification(ResManager.loadKDString("“%1$s”应大于或等于“%2$s”。",
                        "ForexFwdInitOpEntityEdit_1", "tmc-tm-formplugin", new Object[]{this.getModel().getProperty(key).getDisplayName().getLocaleValue(), DateUtils.formatString(deliveryDate, "yyyy-MM-dd")}),3000);
                beforeFieldPostBackEvent.setCancel(true);
                this.getView().updateView(key, index);
            }
            if(startDeliveryDate != null && date != null && (date.compareTo(startDeliveryDate) < 0)){
                this.getView().showTipNotification(ResManager.loadKDString("“%1$s”应大于或等于“%2$s”。",
                        "ForexFwdInitOpEntityEdit_1", "tmc-tm-formplugin", new Object[]{this.getModel().getProperty(key).getDisplayName().getLocaleValue(), DateUtils.formatString(startDeliveryDate, "yyyy-MM-dd")}),3000);
                beforeFieldPostBackEvent.setCancel(true);
                this.getView().updateView(key, index);
            }
        }
        // 操作：提前交割，交割日 >= 生命周期交易日 且 < 最近交割日（分段取最早分段的起始日，非分段取交割日）
        if(BizOperateEnum.bdelivery.getValue().equals(row.get("operate_op")) && (date != null)){
            // bdelivery needs opdate_op <= date < the original delivery date or range start,
            // checked by largeEqualsAndLessThan. An empty date skips this rule.
            Date deliveryDateOrStartDeliveryDate = getDeliveryDateOrStartDeliveryDate(index);
            largeEqualsAndLessThan(beforeFieldPostBackEvent, key, index, date, opDate, deliveryDateOrStartDeliveryDate);
        }
        // 生命周期操作为展期，交割日>本笔原合约交割日或起始交割日
        if(BizOperateEnum.defer.getValue().equals(row.get("operate_op"))){
            // defer needs the new date to be strictly later than the original delivery date or
            // range start: an equal date is rejected.
            Date deliveryDateOrStartDeliveryDate = getDeliveryDateOrStartDeliveryDate(index);
            if((date != null && deliveryDateOrStartDeliveryDate != null) && date.compareTo(deliveryDateOrStartDeliveryDate) <= 0){
                this.getView().showTipNotification(ResManager.loadKDString("“%1$s”应大于“%2$s”。",
                        "ForexFwdInitOpEntityEdit_5", "tmc-tm-formplugin", new Object[]{this.getModel().getProperty(key).getDisplayName().getLocaleValue(),DateUtils.formatString(deliveryDateOrStartDeliveryDate, "yyyy-MM-dd")}),3000);
                beforeFieldPostBackEvent.setCancel(true);
                this.getView().updateView(key, index);
            }
        }
        // 生命周期操作为提前时，新合约交割日 < 原合约交割日或结束交割日
        if(BizOperateEnum.maudate.getValue().equals(row.get("operate_op"))){
            // maudate needs the new date to be strictly earlier than the original delivery date or
            // range end, so an equal date is rejected here too.
            Date deliveryDateOrEndDeliveryDate = getDeliveryDateOrEndDeliveryDate(index);
            if((date != null && deliveryDateOrEndDeliveryDate != null) && date.compareTo(deliveryDateOrEndDeliveryDate) >= 0){
                this.getView().showTipNotification(ResManager.loadKDString("“%1$s”应早于“%2$s”。",
                        "ForexFwdInitOpEntityEdit_6", "tmc-tm-formplugin", new Object[]{this.getModel().getProperty(key).getDisplayName().getLocaleValue(),DateUtils.formatString(deliveryDateOrEndDeliveryDate, "yyyy-MM-dd")}),3000);
                beforeFieldPostBackEvent.setCancel(true);
                this.getView().updateView(key, index);
            }
        }
    }

    /**
     * Applies the delivery-date rules to the combined range control deliverydaterange_op, whose
     * posted value holds start and end separated by a comma; only the start is validated.
     */
    private void beforeFieldPostBack_deliveryDateRange(BeforeFieldPostBackEvent beforeFieldPostBackEvent){
        Control source = (Control) beforeFieldPostBackEvent.getSource();
        String key = source.getKey();
        Object value = beforeFieldPostBackEvent.getValue();//回传值
        int index = beforeFieldPostBackEvent.getRowIndex();
        DynamicObject row = this.getModel().getEntryEntity("operateentity").get(index);
        // 操作：到期交割、提前交割、平仓
        if((BizOperateEnum.expiredey.getValue().equals(row.get("operate_op")))
                || (BizOperateEnum.bdelivery.getValue().equals(row.get("operate_op")))
                || (BizOperateEnum.flat.getValue().equals(row.get("operate_op")))){
            // expiredey, bdelivery and flat rows may not take a range, so the post-back is
            // cancelled. The code does not return, and the posted start is still checked below.
            beforeFieldPostBackEvent.setCancel(true);
            this.getView().updateView(key, index);
        }
        // 交割日 >= 生命周期交易日
        Date date = EmptyUtil.isNoEmpty(value)? DateUtils.stringToDate(((String)value).split(",")[0],"yyyy-MM-dd") : null;
        if(date == null){
            return;
        }
        Date opDate = row.getDate("opdate_op");
        if(opDate != null && (date !=null && date.compareTo(opDate) < 0)){
            this.getView().showTipNotification(ResManager.loadKDString("“%1$s”应大于或等于“%2$s”。",
                    "ForexFwdInitOpEntityEdit_1", "tmc-tm-formplugin", new Object[]{((DateRangeEdit)this.getView().getControl("deliverydaterange_op")).getDisplayName().getLocaleValue(),DateUtils.formatString(opDate, "yyyy-MM-dd")}),3000);
            beforeFieldPostBackEvent.setCancel(true);
            this.getView().updateView(key, index);
            return;
        }

        // 生命周期操作为展期，交割日>本笔原合约交割日或起始交割日
        if(BizOperateEnum.defer.getValue().equals(row.get("operate_op"))){
            Date deliveryDateOrStartDeliveryDate = getDeliveryDateOrStartDeliveryDate(index);
            // defer: the range start must be strictly after the original delivery date or range
            // start, the same rule as for the single delivery date.
            if((deliveryDateOrStartDeliveryDate != null) && date.compareTo(deliveryDateOrStartDeliveryDate) <= 0){
                this.getView().showTipNotification(ResManager.loadKDString("“%1$s”应大于“%2$s”。",
                        "ForexFwdInitOpEntityEdit_5", "tmc-tm-formplugin", new Object[]{this.getModel().getProperty("deliverydate_start_op").getDisplayName().getLocaleValue(),DateUtils.formatString(deliveryDateOrStartDeliveryDate, "yyyy-MM-dd")}),3000);
                beforeFieldPostBackEvent.setCancel(true);
                this.getView().updateView(key, index);
            }
        }else if(BizOperateEnum.maudate.getValue().equals(row.get("operate_op"))){
            // 生命周期操作为提前时，新合约交割日 < 原合约交割日或结束交割日
            Date deliveryDateOrEndDeliveryDate = getDeliveryDateOrEndDeliveryDate(index);
            // maudate: the range start must be strictly before the original delivery date or range
            // end.
            if((deliveryDateOrEndDeliveryDate != null) && date.compareTo(deliveryDateOrEndDeliveryDate) >= 0){
                this.getView().showTipNotification(ResManager.loadKDString("“%1$s”应早于“%2$s”。",
                        "ForexFwdInitOpEntityEdit_6", "tmc-tm-formplugin", new Object[]{this.getModel().getProperty("deliverydate_start_op").getDisplayName().getLocaleValue(),DateUtils.formatString(deliveryDateOrEndDeliveryDate, "yyyy-MM-dd")}),3000);
                beforeFieldPostBackEvent.setCancel(true);
                this.getView().updateView(key, index);
            }
        }

    }

    /**
     * exrate_op cannot be edited by hand on flat or expiredey rows, because refresh_exRate fills
     * it there: zero for flat, the contract rate for expiredey. Other operations take any posted
     * value.
     */
    private void beforeFieldPostBack_exRate(BeforeFieldPostBackEvent beforeFieldPostBackEvent){
        Control source = (Control) beforeFieldPostBackEvent.getSource();
        String key = source.getKey();
        int index = beforeFieldPostBackEvent.getRowIndex();
        DynamicObject row = this.getModel().getEntryEntity("operateentity").get(index);
        // 操作：平仓、到期交割
        if(BizOperateEnum.flat.getValue().equals(row.get("operate_op"))
                || BizOperateEnum.expiredey.getValue().equals(row.get("operate_op"))){
            beforeFieldPostBackEvent.setCancel(true);
            this.getView().updateView(key, index);
        }
    }

    /**
     * amount_op may not exceed the amount it is carved from. For a root row that is row 0 of
     * amount_bs when entry_bs has exactly two rows, else zero; for a child row it is the parent's
     * amount_op.
     */
    private void beforeFieldPostBack_amount(BeforeFieldPostBackEvent beforeFieldPostBackEvent){
        Control source = (Control) beforeFieldPostBackEvent.getSource();
        String key = source.getKey();
        Object value = beforeFieldPostBackEvent.getValue();//回传值
        int rowIndex = beforeFieldPostBackEvent.getRowIndex();
        DynamicObject row = this.getModel().getEntryEntity("operateentity").get(rowIndex);
        // An empty post is taken as zero before the comparison.
        BigDecimal amount = EmptyUtil.isNoEmpty(value)? new BigDecimal((String)value) : BigDecimal.ZERO;
        BigDecimal tradeAmount;
        // 根目录
        if(EmptyUtil.isEmpty(row.get("pid"))){
            tradeAmount = this.getModel().getEntryRowCount("entry_bs") == 2 ?
                    (BigDecimal)this.getModel().getValue("amount_bs", 0) : BigDecimal.ZERO;
        }else{
            // 子节点
            DynamicObject parentRow = getParentRow(rowIndex);
            // key is amount_op here, so this reads the same column on the parent row, and amounts
            // must not grow down the tree.
            tradeAmount = parentRow.getBigDecimal(key);
        }
        // 金额不能大于交易金额
        if (!EmptyUtil.isAnyoneEmpty(amount,tradeAmount) && amount.compareTo(tradeAmount) > 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("金额应大于0且小于等于交易金额，请重新录入。",
                            "ForexFwdInitOpEntityEdit_0", "tmc-tm-formplugin"),3000);
            beforeFieldPostBackEvent.setCancel(true);
            this.getView().updateView(key, rowIndex);
        }
    }

    /**
     * Restricts calcmethod_op to the methods allowed for the row's operation. refresh_calcMethod
     * enforces the same sets when the operation changes afterwards.
     */
    private void beforeFieldPostBack_calcMethod(BeforeFieldPostBackEvent beforeFieldPostBackEvent){
        Control source = (Control) beforeFieldPostBackEvent.getSource();
        String key = source.getKey();
        Object value = beforeFieldPostBackEvent.getValue();//回传值
        int index = beforeFieldPostBackEvent.getRowIndex();
        DynamicObject row = this.getModel().getEntryEntity("operateentity").get(index);
        // 到期交割、平仓，不填写计算方法
        if((BizOperateEnum.flat.getValue().equals(row.get("operate_op")))
        || (BizOperateEnum.expiredey.getValue().equals(row.get("operate_op")))) {
            // flat and expiredey rows take no calc method, so every post-back is cancelled,
            // including one that clears the field.
            beforeFieldPostBackEvent.setCancel(true);
            this.getView().updateView(key, index);
        }

        // 操作为提前交割， 计算方法只能选择“原合约汇率-远期点”或“即期汇率”
        else if(BizOperateEnum.bdelivery.getValue().equals(row.get("operate_op")) && EmptyUtil.isNoEmpty(value) &&
                !ExRateCalMethodEnum.SrcMinusFwdPips.getValue().equals(value) &&
                !ExRateCalMethodEnum.Rate.getValue().equals(value)){
            // bdelivery accepts only SrcMinusFwdPips or Rate. An empty value passes, so the field
            // can still be cleared.
            this.getView().showTipNotification(
                    ResManager.loadKDString("当生命周期操作为提前交割时，计算方法只能选择“原合约汇率-远期点”或“即期汇率”。",
                            "ForexFwdInitOpEntityEdit_7", "tmc-tm-formplugin"),3000);
            beforeFieldPostBackEvent.setCancel(true);
            this.getView().updateView(key, index);
        }
        // 操作为展期，先平仓+再开仓、原合约汇率+掉期点
        else if(BizOperateEnum.defer.getValue().equals(row.get("operate_op")) && EmptyUtil.isNoEmpty(value) &&
                !ExRateCalMethodEnum.SrcPlusSwapPips.getValue().equals(value) &&
                !ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(value)){
            // defer accepts only SrcPlusSwapPips or RatePlusFwdPips; empty passes.
            this.getView().showTipNotification(
                    ResManager.loadKDString("当生命周期操作为展期时计算方法只能选择“原合约汇率+掉期点”或“先平仓+再开仓”。",
                            "ForexFwdInitOpEntityEdit_8", "tmc-tm-formplugin"),3000);
            beforeFieldPostBackEvent.setCancel(true);
            this.getView().updateView(key, index);
        }
        // 操作为提前，原合约汇率-掉期点、先平仓+再开仓
        else if(BizOperateEnum.maudate.getValue().equals(row.get("operate_op")) && EmptyUtil.isNoEmpty(value) &&
                !ExRateCalMethodEnum.SrcMinusSwapPips.getValue().equals(value) &&
                !ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(value)){
            // maudate accepts only SrcMinusSwapPips or RatePlusFwdPips; empty passes. Rows with no
            // operation accept any method.
            this.getView().showTipNotification(
                    ResManager.loadKDString("当生命周期操作为提前时，计算方法只能选择“原合约汇率-掉期点”或“先平仓+再开仓”。",
                            "ForexFwdInitOpEntityEdit_9", "tmc-tm-formplugin"),3000);
            beforeFieldPostBackEvent.setCancel(true);
            this.getView().updateView(key, index);
        }
    }

    /**
     * Validates opdate_op between a lower bound bizDate and an upper bound deliveryDate. An empty
     * post returns at once, so date is never null below.
     */
    private void beforeFieldPostBack_opDate(BeforeFieldPostBackEvent beforeFieldPostBackEvent){
        Control source = (Control) beforeFieldPostBackEvent.getSource();
        String key = source.getKey();
        Object value = beforeFieldPostBackEvent.getValue();//回传值
        int rowIndex = beforeFieldPostBackEvent.getRowIndex();
        if(EmptyUtil.isEmpty(value)){
            return;
        }
        Date date = DateUtils.stringToDate((String) value,"yyyy-MM-dd");
        Date bizDate;
        Date deliveryDate;
        // Root rows, detected by an empty pid, take the header bizdate, plus deliverydate_end or
        // deliverydate according to isdaterange.
        if(EmptyUtil.isEmpty(this.getModel().getEntryEntity("operateentity").get(rowIndex).getLong("pid"))){
            bizDate = (Date) this.getModel().getValue("bizdate");
            if ((Boolean) this.getModel().getValue("isdaterange")) {
                deliveryDate = (Date) this.getModel().getValue("deliverydate_end");
            }else{
                deliveryDate = (Date) this.getModel().getValue("deliverydate");
            }
        }else{
            // Child rows take the parent's opdate_op as the lower bound, and the parent's range
            // end, or its single delivery date when no end is set, as the upper bound.
            DynamicObject parentRow = getParentRow(rowIndex);
            bizDate = parentRow.getDate("opdate_op");
            deliveryDate = EmptyUtil.isNoEmpty(parentRow.getDate("deliverydate_end_op")) ? parentRow.getDate("deliverydate_end_op") : parentRow.getDate("deliverydate_op");
        }
        DynamicObject row = this.getModel().getEntryEntity("operateentity").get(rowIndex);
        // 操作为提前交割，生命周期交易日 >= 交易日（子节点取父行生命周期交易日）且 < 交割日或起始交割日
        if(BizOperateEnum.bdelivery.getValue().equals(row.get("operate_op"))){
            Date deliveryDateOrStartDeliveryDate = getDeliveryDateOrStartDeliveryDate(rowIndex);
            largeEqualsAndLessThan(beforeFieldPostBackEvent, key, rowIndex, date, bizDate, deliveryDateOrStartDeliveryDate);

        }else if(BizOperateEnum.maudate.getValue().equals(row.get("operate_op"))){
            // 操作为提前，生命周期交易日 >= 交易日（子节点取父行生命周期交易日）且 < 交割日或结束交割日
            largeEqualsAndLessThan(beforeFieldPostBackEvent, key, rowIndex, date, bizDate, deliveryDate);
        }else{
            // 生命周期交易日 >= 交易日（子节点取父行生命周期交易日）且 <= 交割日或结束交割日
            if(bizDate != null && deliveryDate != null){
                // Other operations use an inclusive upper bound: an opdate equal to the delivery
                // date is accepted here, unlike in the branches above. Each bound is applied only
                // when it is present.
                if((date.compareTo(bizDate) < 0) || date.compareTo(deliveryDate) > 0){
                    this.getView().showTipNotification(ResManager.loadKDString("“%1$s”应大于或等于“%2$s”且小于或等于“%3$s”。",
                            "ForexFwdInitOpEntityEdit_10", "tmc-tm-formplugin", new Object[]{this.getModel().getProperty(key).getDisplayName().getLocaleValue(),DateUtils.formatString(bizDate, "yyyy-MM-dd"),DateUtils.formatString(deliveryDate, "yyyy-MM-dd")}),3000);
                    beforeFieldPostBackEvent.setCancel(true);
                    this.getView().updateView(key, rowIndex);
                }
            }else if(bizDate != null){
                // Only the lower bound is known, so only an earlier date is rejected.
                if(date.compareTo(bizDate) < 0){
                    this.getView().showTipNotification(ResManager.loadKDString("“%1$s”应大于或等于“%2$s”。",
                            "ForexFwdInitOpEntityEdit_1", "tmc-tm-formplugin", new Object[]{this.getModel().getProperty(key).getDisplayName().getLocaleValue(), DateUtils.formatString(bizDate, "yyyy-MM-dd")}),3000);
                    beforeFieldPostBackEvent.setCancel(true);
                    this.getView().updateView(key, rowIndex);
                }
            }else if(deliveryDate != null && (date.compareTo(deliveryDate) > 0)){
                this.getView().showTipNotification(ResManager.loadKDString("“%1$s”应小于或等于“%2$s”。",
                        "ForexFwdInitOpEntityEdit_2", "tmc-tm-formplugin", new Object[]{this.getModel().getProperty(key).getDisplayName().getLocaleValue(),DateUtils.formatString(deliveryDate, "yyyy-MM-dd")}),3000);
                beforeFieldPostBackEvent.setCancel(true);
                this.getView().updateView(key, rowIndex);
            }
        }
    }

    /**
     * Guards changes to operate_op. Choosing expiredey, bdelivery or flat is refused while row
     * rowIndex+1 is a child of this row, because beforeDoOperation lets only other operations have
     * children. Only the immediately following row is inspected.
     */
    private void beforeFieldPostBack_operate(BeforeFieldPostBackEvent beforeFieldPostBackEvent){
        Control source = (Control) beforeFieldPostBackEvent.getSource();
        String key = source.getKey();
        Object value = beforeFieldPostBackEvent.getValue();//回传值
        int rowIndex = beforeFieldPostBackEvent.getRowIndex();

        // 判断当前记录的其对应子记录
        if(((BizOperateEnum.expiredey.getValue().equals(value))
                || (BizOperateEnum.bdelivery.getValue().equals(value))
                || (BizOperateEnum.flat.getValue().equals(value)))
                && this.getModel().getEntryRowCount("operateentity") > (rowIndex + 1)){
            // 下一条是否是当前级别的子节点
            long rowId = this.getModel().getEntryEntity("operateentity").get(rowIndex).getLong("id");
            // The child test compares this row's id with the next row's pid.
            if(rowId == (this.getModel().getEntryEntity("operateentity").get(rowIndex + 1).getLong("pid"))){
                this.getView().showTipNotification(ResManager.loadKDString("请先删除子节点，再修改“生命周期操作”。",
                        "ForexFwdInitOpEntityEdit_11", "tmc-tm-formplugin", (this.getModel().getProperty("operate_op")).getDisplayName().getLocaleValue()),3000);
                beforeFieldPostBackEvent.setCancel(true);
                this.getView().updateView(key, rowIndex);
            }
        } if (BizOperateEnum.bdelivery.getValue().equals(value)) {
            // A bdelivery choice is refused when the header deliveryway equals
            // DeliveryWayEnum.non_deliverable.
            if (DeliveryWayEnum.non_deliverable.getValue().equals(this.getModel().getValue("deliveryway"))) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("交割方式为无本金交割时，不能进行“提前交割”生命周期操作。",
                                "ForexFwdInitOpEntityEdit_13", "tmc-tm-formplugin"),3000);
                beforeFieldPostBackEvent.setCancel(true);
                this.getView().updateView(key, rowIndex);
            }
        }
    }

    /**
     * largeEqualsAndLessThan
     * @param beforeFieldPostBackEvent beforeFieldPostBackEvent
     * @param key key
     * @param index 行号
     * @param date 交割日/生命周期交易日
     * @param startDate startDate 开始日期
     * @param endDate endDate 结束日期
     */
    private void largeEqualsAndLessThan(BeforeFieldPostBackEvent beforeFieldPostBackEvent, String key, int index, Date date, Date startDate, Date endDate) {
        // Enforces startDate <= date < endDate, each bound only when it is non-null, with a tip
        // that quotes the bounds that exist. Example: start day 1 and end day 10 accept days 1 to
        // 9 and reject day 10. date must be non-null; both callers return or skip on an empty
        // value first.
        if(startDate != null && endDate != null){
            if((date.compareTo(startDate) < 0 )|| date.compareTo(endDate) >= 0){
                this.getView().showTipNotification(ResManager.loadKDString("“%1$s”应大于或等于“%2$s”且小于“%3$s”。",
                        "ForexFwdInitOpEntityEdit_4", "tmc-tm-formplugin", new Object[]{this.getModel().getProperty(key).getDisplayName().getLocaleValue(),DateUtils.formatString(startDate, "yyyy-MM-dd"),DateUtils.formatString(endDate, "yyyy-MM-dd")}),3000);
                beforeFieldPostBackEvent.setCancel(true);
                this.getView().updateView(key, index);
            }
        }else if(startDate != null){
            if(date.compareTo(startDate) < 0){
                this.getView().showTipNotification(ResManager.loadKDString("“%1$s”应大于或等于“%2$s”。",
                        "ForexFwdInitOpEntityEdit_1", "tmc-tm-formplugin", new Object[]{this.getModel().getProperty(key).getDisplayName().getLocaleValue(),DateUtils.formatString(startDate, "yyyy-MM-dd")}),3000);
                beforeFieldPostBackEvent.setCancel(true);
                this.getView().updateView(key, index);
            }
        }else if(endDate != null){
            if(date.compareTo(endDate) >= 0){
                this.getView().showTipNotification(ResManager.loadKDString("“%1$s”应早于“%2$s”。",
                        "ForexFwdInitOpEntityEdit_6", "tmc-tm-formplugin", new Object[]{this.getModel().getProperty(key).getDisplayName().getLocaleValue(),DateUtils.formatString(endDate, "yyyy-MM-dd")}),3000);
                beforeFieldPostBackEvent.setCancel(true);
                this.getView().updateView(key, index);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Runs the base class checks first, then may cancel the operation.
        super.beforeDoOperation(args);
        if (args.getSource() instanceof InsertEntry) {
            // Applies only to the insertEntry operation key; newEntry and deleteEntry pass
            // through.
            if(((InsertEntry)args.getSource()).getOperateKey().equalsIgnoreCase("insertEntry")){
                // The check uses the grid's current row, the row the new entry is added under.
                int index = this.getModel().getEntryCurrentRowIndex("operateentity");
                String operate = (String) this.getModel().getValue("operate_op", index);
                // 生命周期操作为“展期”或“提前”的行才允许新增子节点
                if (EmptyUtil.isEmpty(operate) || BizOperateEnum.expiredey.getValue().equals(operate) || BizOperateEnum.bdelivery.getValue().equals(operate) || BizOperateEnum.flat.getValue().equals(operate)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("生命周期操作为“展期”或“提前”的行才允许新增子节点，请检查。",
                                    "ForexFwdInitOpEntityEdit_12", "tmc-tm-formplugin"), 3000);
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the plcurrency_op picker is narrowed; the key is the property name of the field
        // being opened.
        String key = beforeF7SelectEvent.getProperty().getName();
        // 结算币种 限制为当前币对 的基准币与计价币二者之一
        if (StringUtils.equals(key, "plcurrency_op")) {
            List<Long> ids = new ArrayList<>();
            // The two currencies are read from rows 0 and 1 of entry_bs, and only when that entry
            // has exactly two rows.
            if (this.getModel().getEntryRowCount("entry_bs") == 2) {
                // 第一行 左币种
                if(EmptyUtil.isNoEmpty(this.getModel().getValue("currency_bs",0))){
                    DynamicObject leftCurrency = (DynamicObject) this.getModel().getValue("currency_bs", 0);
                    ids.add(leftCurrency.getLong("id"));
                }
                // 第二行 右币种
                if(EmptyUtil.isNoEmpty(this.getModel().getValue("currency_bs",1))){
                    DynamicObject rightCurrency = (DynamicObject) this.getModel().getValue("currency_bs", 1);
                    ids.add(rightCurrency.getLong("id"));
                }
            }
            // 未维护完整货币对时不允许选择，提示：请先填写货币对
            if (ids.size() != 2) {
                // With fewer than two ids, because a row or a currency is missing, the picker is
                // cancelled with a tip asking for the currency pair first.
                beforeF7SelectEvent.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先填写货币对。",
                        "ForexFwdInitEdit_1", "tmc-tm-formplugin",
                        new Object[0]));
            }
            // "id in ids" limits the list to those currencies: for a pair X/Y only X and Y can be
            // picked.
            QFilter qFilter = new QFilter("id", "in", ids);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * 获取父行数据
     * @param rowIndex rowIndex
     * @return DynamicObject
     */
    private DynamicObject getParentRow(int rowIndex) {
        // Scans upward from rowIndex-1 for the row whose id equals this row's pid, so a parent is
        // found only when it sits above its child.
        long pid = this.getModel().getEntryEntity("operateentity").get(rowIndex).getLong("pid");
        for (int i = rowIndex - 1; i >= 0; i--) {
            DynamicObject row = this.getModel().getEntryEntity("operateentity").get(i);
            if (pid == row.getLong("id")) {
                return row;
            }
        }
        // No match raises KDBizException with the row index. Callers use this method only on rows
        // whose pid is not empty.
        throw new KDBizException("getParentRow " + rowIndex);
    }

    /**
     * 当结构信息字段被修改时，刷新生命周期表明细数据
     */
    private void refreshOperateEntity(){
        // Runs every refresh helper on every row, top to bottom, so a parent is repaired before
        // the children that read its values. Within a row, opdate_op is fixed first because
        // refresh_deliveryDate and refresh_settleDate read it. All writes go through
        // setValWithoutPropChgEvt, so no refresh triggers propertyChanged again.
        for (int index = 0; index < this.getModel().getEntryRowCount("operateentity"); index++) {
            refresh_opDate(index);
            refresh_deliveryDate(index);
            refresh_deliveryDateRange(index);
            refresh_exRate(index);
            refresh_flatExRate(index);
            refresh_settleDate(index);
            refresh_calcMethod(index);
            refresh_plCurrency(index);
        }
    }

    /**
     * Repairs rather than rejects: an opdate_op outside its bounds is cleared. Bounds are taken as
     * in beforeFieldPostBack_opDate, and an empty date is left alone.
     */
    private void refresh_opDate(int index){
        DynamicObject row = this.getModel().getEntryEntity("operateentity").get(index);
        Date date = row.getDate("opdate_op");
        if(date == null){
            return;
        }
        Date bizDate;
        Date deliveryDate;
        // 根目录
        if(EmptyUtil.isEmpty(row.get("pid"))){
            bizDate = (Date) this.getModel().getValue("bizdate");
            if ((Boolean) this.getModel().getValue("isdaterange")) {
                deliveryDate = (Date) this.getModel().getValue("deliverydate_end");
            }else{
                deliveryDate = (Date) this.getModel().getValue("deliverydate");
            }
        }else{
            DynamicObject parentRow = getParentRow(index);
            bizDate = parentRow.getDate("opdate_op");
            deliveryDate = EmptyUtil.isNoEmpty(parentRow.getDate("deliverydate_end_op")) ? parentRow.getDate("deliverydate_end_op") : parentRow.getDate("deliverydate_op");
        }
        // When bizDate is known, the date must lie between it and deliveryDate (if any); otherwise
        // only the upper bound deliveryDate is applied.
        if(bizDate != null){
            if(date.compareTo(bizDate) < 0 || (deliveryDate != null && date.compareTo(deliveryDate) > 0)){
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                        "opdate_op",null, index);
            }
        }else if(deliveryDate != null && date.compareTo(deliveryDate) > 0){
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                    "opdate_op",null, index);
        }
    }

    /**
     * Normalises deliverydate_op for the row's operation by replacing or clearing values that
     * break the same rules beforeFieldPostBack_deliveryDate checks.
     */
    private void refresh_deliveryDate(int index){
        DynamicObject row = this.getModel().getEntryEntity("operateentity").get(index);
        // 操作：平仓
        if(BizOperateEnum.flat.getValue().equals(row.get("operate_op"))){
            // Flat rows have their delivery date cleared, matching the post-back rule that flat
            // rows take none.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                    "deliverydate_op",null, index);
        }
        Date date = row.getDate("deliverydate_op");
        // 操作：到期交割
        if(BizOperateEnum.expiredey.getValue().equals(row.get("operate_op"))){
            Date deliveryDate = null;
            Date startDeliveryDate = null;
            // 根目录
            if(EmptyUtil.isEmpty(row.get("pid"))){
                if ((Boolean) this.getModel().getValue("isdaterange")) {
                    startDeliveryDate = (Date) this.getModel().getValue("deliverydate_start");
                }else{
                    deliveryDate = (Date) this.getModel().getValue("deliverydate");
                }
            }else{
                // 子节点
                DynamicObject parentRow = getParentRow(index);
                if(EmptyUtil.isNoEmpty(parentRow.getDate("deliverydate_start_op"))){
                    // 分段
                    startDeliveryDate = parentRow.getDate("deliverydate_start_op");
                }else{
                    deliveryDate = parentRow.getDate("deliverydate_op");
                }
            }
            // For expiredey with a single reference date, an empty or earlier date is replaced by
            // that reference: with the reference on day 20, an empty date or day 15 both become
            // day 20. With a range start as the reference, an earlier date is cleared instead.
            if(deliveryDate != null && (date == null || (date.compareTo(deliveryDate) < 0))){
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                        "deliverydate_op",deliveryDate, index);
            }
            if(startDeliveryDate != null && (date != null && date.compareTo(startDeliveryDate) < 0)){
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                        "deliverydate_op",null, index);
            }
        }
        // 操作：提前交割，交割日 >= 生命周期交易日 且 < 交割日或起始交割日
        if(BizOperateEnum.bdelivery.getValue().equals(row.get("operate_op")) && date != null){
            // For bdelivery, a date outside [opdate_op, delivery date or range start) is reset to
            // opdate_op. With only an opdate the reset happens on dates below it; with only the
            // upper bound, a date at or beyond it is cleared.
            Date deliveryDateOrStartDeliveryDate = getDeliveryDateOrStartDeliveryDate(index);
            Date opDate = (Date) this.getModel().getValue("opdate_op",index);
            if(opDate != null && deliveryDateOrStartDeliveryDate != null){
                if(date.compareTo(opDate) < 0 || date.compareTo(deliveryDateOrStartDeliveryDate) >= 0){
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                            "deliverydate_op",opDate, index);
                }

            }else if(opDate != null){
                if((date.compareTo(opDate) < 0)){
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                            "deliverydate_op",opDate, index);
                }

            }else if(deliveryDateOrStartDeliveryDate != null && date.compareTo(deliveryDateOrStartDeliveryDate) >= 0){
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                        "deliverydate_op",null, index);
            }
        }
        // 生命周期操作为展期，交割日>本笔原合约交割日或起始交割日
        if(BizOperateEnum.defer.getValue().equals(row.get("operate_op"))){
            // For defer, a date not strictly after the original delivery date or range start is
            // cleared.
            Date deliveryDateOrStartDeliveryDate = getDeliveryDateOrStartDeliveryDate(index);
            if((date != null && deliveryDateOrStartDeliveryDate != null) && date.compareTo(deliveryDateOrStartDeliveryDate) <= 0){
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                        "deliverydate_op",null, index);
            }
        }
        // 生命周期操作为提前时，新合约交割日 < 原合约交割日或结束交割日
        if(BizOperateEnum.maudate.getValue().equals(row.get("operate_op"))){
            // For maudate, a date not strictly before the original delivery date or range end is
            // cleared.
            Date deliveryDateOrEndDeliveryDate = getDeliveryDateOrEndDeliveryDate(index);
            if((date != null && deliveryDateOrEndDeliveryDate != null) && date.compareTo(deliveryDateOrEndDeliveryDate) >= 0){
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                        "deliverydate_op",null, index);
            }
        }
    }

    /**
     * Works on the range start deliverydate_start_op only; rows without one are left alone.
     */
    private void refresh_deliveryDateRange(int index){
        DynamicObject row = this.getModel().getEntryEntity("operateentity").get(index);
        Date date = row.getDate("deliverydate_start_op");
        if(date == null){
            return;
        }
        // 操作：到期交割、提前交割、平仓
        if((BizOperateEnum.expiredey.getValue().equals(row.get("operate_op")))
                || (BizOperateEnum.bdelivery.getValue().equals(row.get("operate_op")))
                || (BizOperateEnum.flat.getValue().equals(row.get("operate_op")))){
            // expiredey, bdelivery and flat rows may not hold a range, so both ends are cleared.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "deliverydate_start_op",null, index);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "deliverydate_end_op",null, index);
        }

        // 生命周期操作为展期，交割日>本笔原合约交割日或起始交割日
        if(BizOperateEnum.defer.getValue().equals(row.get("operate_op"))){
            // For defer, a range start at or before the original delivery date or range start
            // clears both ends, and the combined control is redrawn because it is bound to those
            // two fields.
            Date deliveryDateOrStartDeliveryDate = getDeliveryDateOrStartDeliveryDate(index);
            if(deliveryDateOrStartDeliveryDate != null && (date.compareTo(deliveryDateOrStartDeliveryDate) <= 0)){
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "deliverydate_start_op",null, index);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "deliverydate_end_op",null, index);
                this.getView().updateView("deliverydaterange_op", index);
            }
        } else if (BizOperateEnum.maudate.getValue().equals(row.get("operate_op"))){
            // 生命周期操作为提前时，新合约交割日 < 原合约交割日或结束交割日
            Date deliveryDateOrEndDeliveryDate = getDeliveryDateOrEndDeliveryDate(index);
            if( deliveryDateOrEndDeliveryDate != null && (date.compareTo(deliveryDateOrEndDeliveryDate) >= 0)){
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "deliverydate_start_op",null, index);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "deliverydate_end_op",null, index);
                this.getView().updateView("deliverydaterange_op", index);
            }
        }
    }

    /**
     * Sets exrate_op for the operations that do not allow manual input. Rows with other operations
     * keep their own value.
     */
    private void refresh_exRate(int index){
        DynamicObject row = this.getModel().getEntryEntity("operateentity").get(index);
        // 操作：平仓 , 原合约汇率填0
        if(BizOperateEnum.flat.getValue().equals(row.get("operate_op"))) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                    "exrate_op",BigDecimal.ZERO, index);
        // 操作：到期交割， 原合约汇率 = 合约汇率
        }else if(BizOperateEnum.expiredey.getValue().equals(row.get("operate_op"))){
            // For expiredey the rate comes from getContractExRate: header fwdexrate for a root
            // row, the parent's exrate_op for a child row.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                    "exrate_op",getContractExRate(index), index);
        }

    }

    /**
     * Keeps flatexrate_op only for flat rows, for bdelivery rows with Rate, and for defer or
     * maudate rows with RatePlusFwdPips. Every other row, including one with no operation, gets
     * zero. The empty then-branch is the keep case; && binds tighter than ||, so each operation
     * pairs with its own method.
     */
    private void refresh_flatExRate(int index){
        DynamicObject row = this.getModel().getEntryEntity("operateentity").get(index);
        String calcMethod = row.getString("calcmethod_op");
        // 操作为平仓，或提前交割且计算方法为“即期汇率”，或展期/提前且计算方法为“先平仓+再开仓”时，不清空平仓汇率
        if(BizOperateEnum.flat.getValue().equals(row.get("operate_op")) ||
                (BizOperateEnum.bdelivery.getValue().equals(row.get("operate_op")) &&
                        ExRateCalMethodEnum.Rate.getValue().equals(calcMethod) ||
                        BizOperateEnum.defer.getValue().equals(row.get("operate_op")) &&
                                ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(calcMethod) ||
                        BizOperateEnum.maudate.getValue().equals(row.get("operate_op")) &&
                                ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(calcMethod)))
        {

        }else{
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                    "flatexrate_op",BigDecimal.ZERO, index);
        }
    }

    /**
     * Normalises settledate_op. The settle date is kept only for flat rows and for the same
     * operation and method pairs that keep flatexrate_op. An empty settle date is left alone.
     */
    private void refresh_settleDate(int index){
        DynamicObject row = this.getModel().getEntryEntity("operateentity").get(index);
        Date settleDate = row.getDate("settledate_op");
        if(settleDate == null){
            return;
        }
        Date opDate = (Date)this.getModel().getValue("opdate_op",index);
        String calcMethod = row.getString("calcmethod_op");
        // 生命周期操作为平仓，结算日>=生命周期交易日
        if(BizOperateEnum.flat.getValue().equals(row.get("operate_op"))){
            // Flat: a settle date before opdate_op is moved up to opdate_op.
            if(opDate != null && (settleDate.compareTo(opDate) < 0)){
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                        "settledate_op",opDate, index);
            }
        } else if(BizOperateEnum.bdelivery.getValue().equals(row.get("operate_op")) && ExRateCalMethodEnum.Rate.getValue().equals(calcMethod) ||
                BizOperateEnum.defer.getValue().equals(row.get("operate_op")) && ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(calcMethod) ||
                BizOperateEnum.maudate.getValue().equals(row.get("operate_op")) && ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(calcMethod)) {
            // 生命周期操作为提前交割，计算方法“即期汇率”   生命周期操作为展期，计算方法“先平仓+再开仓”  生命周期操作为提前，计算方法“先平仓+再开仓”
            Date deliveryDateOrEndDeliveryDate = getDeliveryDateOrEndDeliveryDate(index);
            // Outside [opdate_op, delivery date or range end] the date is reset to opDate; when
            // opdate_op is empty this write sets null.
            if((opDate != null && settleDate.compareTo(opDate) < 0) || (deliveryDateOrEndDeliveryDate != null && settleDate.compareTo(deliveryDateOrEndDeliveryDate) > 0)){
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                        "settledate_op",opDate, index);
            }
        }else{
            // Any other combination clears the settle date, for example defer with
            // SrcPlusSwapPips.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                    "settledate_op",null, index);
        }
    }

    /**
     * Clears calcmethod_op when the row's operation does not allow it, using the same permitted
     * sets as beforeFieldPostBack_calcMethod. Empty methods and rows with no operation are left as
     * they are.
     */
    private void refresh_calcMethod(int index){
        DynamicObject row = this.getModel().getEntryEntity("operateentity").get(index);
        String calcMethod = row.getString("calcmethod_op");
        if(EmptyUtil.isEmpty(calcMethod)){
            return;
        }
        // 到期交割、平仓，不填写计算方法
        if((BizOperateEnum.flat.getValue().equals(row.get("operate_op")))
                || (BizOperateEnum.expiredey.getValue().equals(row.get("operate_op")))) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "calcmethod_op",null, index);
        }
        // 操作为提前交割， 计算方法只能选择“原合约汇率-远期点”或“即期汇率”
        else if(BizOperateEnum.bdelivery.getValue().equals(row.get("operate_op")) &&
                !ExRateCalMethodEnum.SrcMinusFwdPips.getValue().equals(calcMethod) &&
                !ExRateCalMethodEnum.Rate.getValue().equals(calcMethod)){
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "calcmethod_op",null, index);
        }
        // 操作为展期，原合约汇率+掉期点、先平仓+再开仓
        else if(BizOperateEnum.defer.getValue().equals(row.get("operate_op")) &&
                !ExRateCalMethodEnum.SrcPlusSwapPips.getValue().equals(calcMethod) &&
                !ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(calcMethod)){
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "calcmethod_op",null, index);
        }
        // 操作为提前，原合约汇率-掉期点、先平仓+再开仓
        else if(BizOperateEnum.maudate.getValue().equals(row.get("operate_op")) &&
                !ExRateCalMethodEnum.SrcMinusSwapPips.getValue().equals(calcMethod) &&
                !ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(calcMethod)){
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "calcmethod_op",null, index);
        }
    }

    private void refresh_plCurrency(int index){
        DynamicObject row = this.getModel().getEntryEntity("operateentity").get(index);
        // 货币对变更后，损益币种不在货币对中时清空
        DynamicObject plCurrency = row.getDynamicObject("plcurrency_op");
        // Only checked when entry_bs has exactly two rows and both currencies are set; otherwise
        // the P&L currency is kept.
        if (plCurrency != null && this.getModel().getEntryRowCount("entry_bs") == 2) {
            DynamicObject leftCurrency = (DynamicObject) this.getModel().getValue("currency_bs", 0);
            DynamicObject rightCurrency = (DynamicObject) this.getModel().getValue("currency_bs", 1);
            if (leftCurrency != null && rightCurrency != null){
                // 不等于基础币种X、计价币种Y，则清空
                if(plCurrency.getLong("id") != leftCurrency.getLong("id")
                        && plCurrency.getLong("id") != rightCurrency.getLong("id")){
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "plcurrency_op",null, index);
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "pl_op",BigDecimal.ZERO, index);
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "localcurrencypl_op",BigDecimal.ZERO, index);
                    return;
                }
            }
        }
        // For defer or maudate rows whose method is set and is not RatePlusFwdPips, the P&L
        // currency and amounts are cleared. Rows with an empty method keep them.
        String calcMethod = row.getString("calcmethod_op");
        // 操作为展期或提前，计算方法不是“先平仓+再开仓”时清空损益
        if((BizOperateEnum.defer.getValue().equals(row.get("operate_op")) ||
                BizOperateEnum.maudate.getValue().equals(row.get("operate_op"))) &&
                EmptyUtil.isNoEmpty(calcMethod) && !ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(calcMethod)){
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "plcurrency_op",null, index);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "pl_op",BigDecimal.ZERO, index);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "localcurrencypl_op",BigDecimal.ZERO, index);
        }
    }

    /**
     * 获取原合约汇率
     * @return 原合约汇率
     */
    private BigDecimal getContractExRate(int i) {
        // A child row inherits from its parent's exrate_op, so the rate passes down the tree one
        // level at a time.
        DynamicObject row = this.getModel().getEntryEntity("operateentity").get(i);
        // 根目录
        if (EmptyUtil.isEmpty(row.get("pid"))) {
            return (BigDecimal) this.getModel().getValue("fwdexrate");
            // 子节点
        } else {
            DynamicObject parentRow = getParentRow(i);
            return parentRow.getBigDecimal("exrate_op");
        }
    }

    /**
     * 获取交割日或交割的结束日期
     * @param i i
     * @return 交割日或交割的结束日期
     */
    private Date getDeliveryDateOrEndDeliveryDate(int i) {
        // Root rows use header deliverydate_end when isdaterange is true, else deliverydate; child
        // rows use the parent's range end if set, else the parent's single delivery date.
        DynamicObject row = this.getModel().getEntryEntity("operateentity").get(i);
        // 根目录
        if (EmptyUtil.isEmpty(row.get("pid"))) {
            if ((Boolean) this.getModel().getValue("isdaterange")) {
                return (Date) this.getModel().getValue("deliverydate_end");
            } else {
                return (Date) this.getModel().getValue("deliverydate");
            }
        }
        // 子节点
        else {
            DynamicObject parentRow = getParentRow(i);
            // 分段
            return EmptyUtil.isNoEmpty(parentRow.getDate("deliverydate_end_op")) ?
                    parentRow.getDate("deliverydate_end_op") : parentRow.getDate("deliverydate_op");
        }
    }

    /**
     * 获取交割日或交割的开始日期
     * @param i i
     * @return 交割日或交割的开始日期
     */
    private Date getDeliveryDateOrStartDeliveryDate(int i) {
        // The start-side twin of getDeliveryDateOrEndDeliveryDate: root rows use
        // deliverydate_start or deliverydate, and child rows use the parent's range start or its
        // single delivery date.
        DynamicObject row = this.getModel().getEntryEntity("operateentity").get(i);
        // 根目录
        if (EmptyUtil.isEmpty(row.get("pid"))) {
            if ((Boolean) this.getModel().getValue("isdaterange")) {
                return (Date) this.getModel().getValue("deliverydate_start");
            } else {
                return (Date) this.getModel().getValue("deliverydate");
            }
        }
        // 子节点
        else {
            DynamicObject parentRow = getParentRow(i);
            // 分段
            return EmptyUtil.isNoEmpty(parentRow.getDate("deliverydate_start_op")) ?
                    parentRow.getDate("deliverydate_start_op") : parentRow.getDate("deliverydate_op");
        }
    }

}
