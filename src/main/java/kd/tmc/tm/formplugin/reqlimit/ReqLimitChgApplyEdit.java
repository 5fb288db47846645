/*
 * Runs the change request form for a request limit. On load, it copies each currency row's used
 * amount from the saved limit bill, unless the bill is audited, and then sets the minimum dates on
 * the date pickers. Posted term and end-date values are refused until the matching start date is
 * filled. After any edit, propertyChanged keeps each start date, end date and term in step through
 * changeDateOrTerm, and recomputes a row's remaining amount as limit minus used. DateTermEnum
 * supplies the field keys, so the vali* triple and the set* triple share one path.
 */
package kd.tmc.tm.formplugin.reqlimit;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.DateEdit;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.common.util.TermUtils;
import kd.tmc.tm.common.enums.DateTermEnum;

/**
 * 外汇交易额度申请单变更表单插件
 * @see AbstractBillPlugIn
 */
public class ReqLimitChgApplyEdit extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        // Used amounts are refreshed from the stored limit bill only while this bill is not
        // audited, so an audited record keeps the amounts it was saved with.
        if (!TcBillStatusEnum.AUDIT.getValue().equals(this.getModel().getValue("billstatus")))
            setUseAmt();
        initDateRange();
        // Marks the model unchanged, so the values written during binding (used amounts, or a
        // cleared changedate) do not count as user edits when the form is closed.
        this.getModel().setDataChanged(false);
    }

    /**
     * 设置已使用金额
     */
    private void setUseAmt() {
        DynamicObject limitBill = (DynamicObject)this.getModel().getValue("reqlimit");
        // The reqlimit reference on the form is reloaded by primary key as a full tm_reqlimit
        // bill, so its entryentity rows and their useamt values are present.
        limitBill = TmcDataServiceHelper.loadSingle(limitBill.getPkValue(), "tm_reqlimit");
        for (int i = 0; i < this.getModel().getEntryRowCount("entryentity"); i++) {
            DynamicObject row = this.getModel().getEntryEntity("entryentity").get(i);
            DynamicObject currency = row.getDynamicObject("currency");
            final long currencyId = currency.getLong("id");
            // Rows are matched by currency id, not by position: a change row in currency id 7
            // takes its values from whichever limit-bill row has currency id 7. A currency missing
            // from the limit bill leaves the row as it is.
            DynamicObject targetRow = limitBill.getDynamicObjectCollection("entryentity").stream()
                    .filter(o -> currencyId == o.getDynamicObject("currency").getLong("id"))
                    .findAny().orElse(null);
            if (targetRow != null) {
                BigDecimal useAmt = targetRow.getBigDecimal("useamt");
                if (EmptyUtil.isNoEmpty(useAmt)) {
                    this.getModel().setValue("useamt", useAmt, i);
                }else {
                    // When the limit-bill row has no used amount, the remaining amount is set to
                    // the row's full limit amount.
                    this.getModel().setValue("remainamt", this.getModel().getValue("limitamt", i), i);
                }
            }
        }
    }

    /**
     * Runs before a typed value reaches the model. Cancelling the event and calling updateView
     * redraws the control from the model, so the rejected input disappears.
     */
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control)e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        switch (key) {
            case "valiterm":
            case "setterm":
                if (!EmptyUtil.isEmpty(value)) {
                    // A term that fails TermUtils.isRightFormat is refused. An empty term skips
                    // every check, so the user can always clear it.
                    if (!TermUtils.isRightFormat(this.getModel(), getView(), (String)value)) {
                        e.setCancel(true);
                        getView().updateView(key);
                    } else {
                        // 必须先录起始日期
                        DateTermEnum dateTermEnum = DateTermEnum.getByTerm(key);
                        // getByTerm can return null for an unmapped key, and then the start-date
                        // check is skipped.
                        if (dateTermEnum != null) {
                            Date date = (Date)this.getModel().getValue(dateTermEnum.getStart());
                            if (EmptyUtil.isEmpty(date)) {
                                getView().showTipNotification(ResManager.loadKDString("先填写“%s”。", "ReqNoteLimitEdit_0", "tmc-tm-formplugin", new Object[] { dateTermEnum.getStartName() }));
                                e.setCancel(true);
                                getView().updateView(key);
                            }
                        }
                    }
                }
                break;
            case "valienddate":
            case "setenddate":
                // 必须先录起始日期
                DateTermEnum dateTermEnum = DateTermEnum.getByEndDate(key);
                // End dates get no format test; the only rule is that the pair's start date must
                // already be filled.
                Date date = (Date)this.getModel().getValue(dateTermEnum.getStart());
                if (EmptyUtil.isEmpty(date)) {
                    getView().showTipNotification(ResManager.loadKDString("先填写“%s”。", "ReqNoteLimitEdit_0", "tmc-tm-formplugin", new Object[] { dateTermEnum.getStartName() }));
                    e.setCancel(true);
                    getView().updateView(key);
                }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // The row index is taken from the first change-set entry; only the useamt and limitamt
        // cases read it.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (key) {
            case "valienddate":
            case "valiterm":
                // 日期与期限关联
                changeDateOrTerm(DateTermEnum.TM_REQLIMIT_LIMITDATE, key);
                break;
            case "setenddate":
            case "setterm":
                // 日期与期限关联
                changeDateOrTerm(DateTermEnum.TM_REQLIMIT_TRADEDATE, key);
                break;
            case "useamt":
            case "limitamt":{
                BigDecimal amt = (BigDecimal)this.getModel().getValue("limitamt", rowIndex);
                BigDecimal useAmt = (BigDecimal)this.getModel().getValue("useamt", rowIndex);
                // Remaining amount is limit minus used for the same row, e.g. a limit of 1,000,000
                // with 250,000 used gives 750,000.
                this.getModel().setValue("remainamt", amt.subtract(useAmt), rowIndex);
                break;
            }
            case "valistdate":{
                Date valistdate = (Date)this.getModel().getValue("valistdate");
                // The end-date picker's minimum is raised to the new start date before the end
                // date or term is recomputed from it.
                setDateMinValue(valistdate, "valienddate");
                changeDateOrTerm(DateTermEnum.TM_REQLIMIT_LIMITDATE, key);
                break;
            }
            case "setstdate":{
                Date setstdate = (Date)this.getModel().getValue("setstdate");
                setDateMinValue(setstdate, "setenddate");
                changeDateOrTerm(DateTermEnum.TM_REQLIMIT_TRADEDATE, key);
                break;
            }
        }
    }

    /**
     * 初始化各日期字段的最小值，变更日期早于申请日期时清空
     */
    private void initDateRange() {
        // Start-date pickers may not go before the application date, each end-date picker may not
        // go before its start date, and changedate may not go before applydate.
        Date appdate = (Date)this.getModel().getValue("applydate");
        setDateMinValue(appdate, "valistdate", "setstdate");
        Date valistdate = (Date)this.getModel().getValue("valistdate");
        setDateMinValue(valistdate, "valienddate");
        Date setstdate = (Date)this.getModel().getValue("setstdate");
        setDateMinValue(setstdate, "setenddate");
        Date applyDate = (Date)this.getModel().getValue("applydate");
        setDateMinValue(applyDate, "changedate");
        Date changeDate = (Date)this.getModel().getValue("changedate");
        // An existing changedate earlier than applydate is cleared; e.g. applydate on the 10th
        // with changedate on the 5th leaves changedate empty.
        if (applyDate != null && changeDate != null && changeDate.compareTo(applyDate) < 0) {
            this.getModel().setValue("changedate", null);
        }
    }

    /**
     * 设置日期的最小值，用于校验日期大小
     * @param date 起始日期
     * @param fields 日期字段
     */
    private void setDateMinValue(Date date, String ...fields) {
        // With no date given, the pickers' minimums are left unchanged rather than reset.
        if (EmptyUtil.isNoEmpty(date)) {
            for (String field : fields) {
                DateEdit dateEdit = getView().getControl(field);
                dateEdit.setMinDate(date);
            }
        }
    }

    /**
     * Reconciles one start/end/term triple after the given field changed. A changed start gives
     * end = start + term, or clears end when there is no term; a changed term gives end = start +
     * term; a changed end gives term = the year-month-day difference. Writes go through
     * setValWithoutPropChgEvt, so the recomputed field does not re-enter propertyChanged and loop.
     */
    private void changeDateOrTerm(DateTermEnum dateTermEnum, String field) {
        String termField = dateTermEnum.getTerm();
        String startField = dateTermEnum.getStart();
        String endField = dateTermEnum.getEnd();
        String term = (String) this.getModel().getValue(termField);
        Date startDate =(Date) this.getModel().getValue(startField);
        Date endDate =(Date) this.getModel().getValue(endField);
        // Without a start date nothing can be computed. Editing the term or end only shows a tip,
        // while clearing the start date itself also clears the term and end.
        if (EmptyUtil.isEmpty(startDate)) {
            if (!StringUtils.equals(field, startField)) {
                getView().showTipNotification(ResManager.loadKDString("先填写“%s”。", "ReqNoteLimitEdit_0", "tmc-tm-formplugin",
                        new Object[]{dateTermEnum.getStartName()}));
                return;
            }
            TmcViewInputHelper.clearValWithoutPropChgEvt(getView(), this.getModel(), new String[]{termField, endField});
            return;
        }
        if (StringUtils.equals(field, startField)) {
            if (EmptyUtil.isNotEmpty(term)) {
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), endField, TermUtils.getDateByBaseDate4ymd(term, startDate));
            } else {
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), endField, null);
            }
        }
        // Clearing the term leaves the end date as it was.
        if (StringUtils.equals(field, termField) && EmptyUtil.isNotEmpty(term)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), endField, TermUtils.getDateByBaseDate4ymd(term, startDate));
        }
        // Clearing the end date leaves the term as it was.
        if (StringUtils.equals(field, endField) && !EmptyUtil.isEmpty(endDate))
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), termField, TcDateUtils.getDiffYMD(startDate, endDate));
    }
}
