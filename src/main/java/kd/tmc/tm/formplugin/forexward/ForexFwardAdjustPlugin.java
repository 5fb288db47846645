/*
 * Keeps the forward's term, settlement date and adjusted settlement date in step, either as one
 * date or as a start/end pair chosen by isdaterange. When bizdate, the calendar or the adjustment
 * method changes, dates are computed forward from the terms. When a settlement date is edited, its
 * term is computed backward, and when a term is edited, its date is recomputed. Both directions
 * measure from the same base: bizdate pushed two days along the work calendar. Derived terms and
 * dates are written through setValWithoutPropChgEvt, adjusted dates through the plain model
 * setValue, and verifyInput rejects bad term, date and range edits before they post.
 */
package kd.tmc.tm.formplugin.forexward;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.common.util.TermUtils;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.tm.common.helper.CalendarHelper;

/**
 * 外汇远期调期单编辑插件
 */
public class ForexFwardAdjustPlugin extends AbstractTmcBillEdit {

    /**
     * Fills the dates only for a new bill whose reqnoteno is empty, so a bill that arrives with
     * reqnoteno set keeps the dates it was given.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        if (OperationStatus.ADDNEW.getValue() == this.getView().getFormShowParameter().getStatus().getValue()) {
            if (EmptyUtil.isNoEmpty(this.getModel().getValue("reqnoteno"))) {
                return;
            }
            // initDate also blanks the fields of the mode that isdaterange does not select.
            initDate();
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        // A copied bill gets its dates recomputed from its own bizdate and terms, but unlike
        // initDate this does not blank the unused mode's fields.
        bizDate_changed();
    }

    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);
        // Runs after the parent binding so that isdaterange and bizdate are loaded before the
        // minimum date and required fields are set.
        initControl();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        switch (propName) {
            // Switching mode changes which fields are live, so dates are refilled and control
            // limits reapplied together.
            case "isdaterange":
                initDate();
                initControl();
                break;
            // Each of these shifts the base date or how dates are adjusted, so every derived date
            // and the picker's minimum date are rebuilt.
            case "bizdate":
            case "workcalendar":
            case "workingplan":
            case "dateadjustmethod":
                bizDate_changed();
                initControl();
                break;
            // A hand-edited settlement date drives the term backward and then refreshes its
            // adjusted date.
            case "settledate":
                setTerm(propName, "term");
                setAdjDeliveryDate(propName, "adjustsettledate");
                break;
            case "settledate_start":
                setTerm(propName, "term");
                setAdjDeliveryDate(propName, "adjsettledate_start");
                break;
            case "settledate_end":
                setTerm(propName, "term_end");
                setAdjDeliveryDate(propName, "adjsettledate_end");
                break;
            // In range mode, term is the short term and feeds settledate_start; in single mode it
            // feeds settledate.
            case "term":
                if ((Boolean) getModel().getValue("isdaterange")) {
                    setDeliveryDate("term", "settledate_start");
                    setAdjDeliveryDate("settledate_start", "adjsettledate_start");
                } else {
                    setDeliveryDate("term", "settledate");
                    setAdjDeliveryDate("settledate", "adjustsettledate");
                }
                break;
            case "term_end":
                // term_end is only ever paired with the end of the range.
                setDeliveryDate(propName, "settledate_end");
                setAdjDeliveryDate("settledate_end", "adjsettledate_end");
                break;
            default:
                break;
        }
    }

    /**
     * 业务日期变化
     */
    private void bizDate_changed() {
        // Same recomputation as initDate, without blanking the other mode's fields.
        if ((Boolean) getModel().getValue("isdaterange")) {
            setDeliveryDate("term", "settledate_start");
            setAdjDeliveryDate("settledate_start", "adjsettledate_start");
            setDeliveryDate("term_end", "settledate_end");
            setAdjDeliveryDate("settledate_end", "adjsettledate_end");
        } else {
            setDeliveryDate("term", "settledate");
            setAdjDeliveryDate("settledate", "adjustsettledate");
        }
    }

    /**
     * 远期日期初始化
     */
    private void initDate() {
        if ((Boolean) getModel().getValue("isdaterange")) {
            setDeliveryDate("term", "settledate_start");
            setAdjDeliveryDate("settledate_start", "adjsettledate_start");
            setDeliveryDate("term_end", "settledate_end");
            setAdjDeliveryDate("settledate_end", "adjsettledate_end");
            // Leaves no single-date values behind while the range is in use.
            getModel().setValue("settledate", null);
            getModel().setValue("adjustsettledate", null);
        } else {
            setDeliveryDate("term", "settledate");
            setAdjDeliveryDate("settledate", "adjustsettledate");
            getModel().setValue("settledate_start", null);
            getModel().setValue("settledate_end", null);
            getModel().setValue("adjsettledate_start", null);
            getModel().setValue("adjsettledate_end", null);
        }
    }

    /**
     * In range mode the minimum date goes on the settledaterange control and term_end is made
     * required; otherwise the minimum goes on settledate and term_end is not required.
     */
    private void initControl() {
        if ((Boolean) getModel().getValue("isdaterange")) {
            setMinDate("settledaterange");
            TmcViewInputHelper.registerMustInput(this.getView(), true, new String[]{"term_end"});
        } else {
            setMinDate("settledate");
            TmcViewInputHelper.registerMustInput(this.getView(), false, new String[]{"term_end"});
        }
    }

    /**
     * The earliest pickable date is bizdate pushed two days and adjusted by the work calendar,
     * plus one day. For example, if the helper returns Wednesday for a Monday bizdate, the
     * earliest pickable date is Thursday.
     */
    private void setMinDate(String dateProp) {
        Date date = (Date) getModel().getValue("bizdate");
        DynamicObjectCollection workCalendar = CalendarHelper.get(getModel());
        String dateAdjustMethod = (String) getModel().getValue("dateadjustmethod");
        // With no adjustment method set, this falls back to forward, whereas setAdjDeliveryDate
        // blanks the adjusted date in that case.
        AdjustMethodEnum adjustMethodEnum = EmptyUtil.isNoEmpty(dateAdjustMethod) ? AdjustMethodEnum.valueOf(dateAdjustMethod) : AdjustMethodEnum.forward;
        date = TradeBusinessHelper.callDelayAdjustSettleDate(workCalendar, date, 2, adjustMethodEnum);
        date = TcDateUtils.getNextDay(date, 1);
        // The same name can denote a range picker or a single-date picker, and each type has its
        // own setMinDate.
        if (getControl(dateProp) instanceof DateRangeEdit) {
            ((DateRangeEdit) getControl(dateProp)).setMinDate(date);
        } else {
            ((DateEdit) getControl(dateProp)).setMinDate(date);
        }
    }

    /**
     * Called before a field value posts back. Cancelling the event and calling updateView puts the
     * model's current value back on screen.
     */
    @Override
    protected void verifyInput(String key, Object value, BeforeFieldPostBackEvent e) {
        switch (key) {
            case "term":

                /**
                 *
                 校验：
                 1、手工修改短期限必须是合法期限格式，否则取消修改且给出提示。
                 2、区间交割时手工修改短期限小于等于长期限
                 3、短期限不能为0d
                 */
                if (!TermUtils.isRightFormat(getModel(), this.getView(), value.toString())) {
                    e.setCancel(true);
                    this.getView().updateView(key);
                    // An unparseable term cannot be compared, so the remaining checks are skipped.
                    return;
                }
                //短期限小于等于长期限,不然取消修改且给出提示
                if ((Boolean) getModel().getValue("isdaterange")) {
                    // Both terms are projected from one shared date, so the comparison is between
                    // term lengths alone. For example, 3m gives an earlier date than 1y and
                    // passes.
                    Date currentDate = TcDateUtils.getCurrentDate();
                    Date shortCurrentDate = TermUtils.getDateByTerm((String) e.getValue(), currentDate);
                    Date longCurrentDate = TermUtils.getDateByTerm((String) getModel().getValue("term_end"), currentDate);
                    if (shortCurrentDate.compareTo(longCurrentDate) > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("\u77ed\u671f\u9650\u9700\u5c0f\u4e8e\u7b49\u4e8e\u957f\u671f\u9650\u3002", "ForexFwardAdjustPlugin_3", "tmc-tm-formplugin", new Object[0]), 2000);
                        this.getView().updateView(key);
                        e.setCancel(true);
                    }
                }
                // This compares the literal text, so only the exact input 0d is caught here.
                if ("0d".equals(e.getValue())) {
                    this.getView().showTipNotification(ResManager.loadKDString("%s\u9700\u5927\u4e8e\u7b49\u4e8e1d\u3002", "ForexFwardAdjustPlugin_2", "tmc-tm-formplugin", new Object[]{getModel().getProperty(key).getDisplayName().getLocaleValue()}), 2000);
                    this.getView().updateView(key);
                    e.setCancel(true);
                }
                break;
            // Unlike the term case, this ordering check runs whether or not isdaterange is set.
            case "term_end":

                /**
                 *
                 校验：
                 1、手工修改长期限必须是合法期限格式，否则取消修改且给出提示。
                 2、手工修改长期限大于等于短期限
                 */
                if (!TermUtils.isRightFormat(getModel(), this.getView(), value.toString())) {
                    e.setCancel(true);
                    this.getView().updateView(key);
                    return;
                }
                //长期限大于等于短期限，不然取消修改且给出提示
                Date currentDate = TcDateUtils.getCurrentDate();
                Date longCurrentDate = TermUtils.getDateByTerm((String) e.getValue(), currentDate);
                Date shortCurrentDate = TermUtils.getDateByTerm((String) getModel().getValue("term"), currentDate);
                if (longCurrentDate.compareTo(shortCurrentDate) < 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u957f\u671f\u9650\u9700\u5927\u4e8e\u7b49\u4e8e\u77ed\u671f\u9650\u3002", "ForexFwardAdjustPlugin_4", "tmc-tm-formplugin", new Object[0]), 2000);
                    this.getView().updateView(key);
                    e.setCancel(true);
                }
                break;
            case "bizdate":

                // bizdate is the base for every derived date, so an empty value is refused.
                if (EmptyUtil.isEmpty(value)) {
                    this.getView().showTipNotification(ResManager.loadKDString("%s\u4e0d\u80fd\u4e3a\u7a7a\u3002", "SettleAdjustFarPlugin_3", "tmc-tm-formplugin", new Object[]{getModel().getProperty(key).getDisplayName().getLocaleValue()}), 2000);
                    this.getView().updateView(key);
                    e.setCancel(true);
                }
                break;

            case "settledate":
                // settledate is required only in single mode, and settledaterange only in range
                // mode.
                if (!(Boolean) getModel().getValue("isdaterange") && EmptyUtil.isEmpty(value)) {
                    this.getView().showTipNotification(ResManager.loadKDString("%s\u4e0d\u80fd\u4e3a\u7a7a\u3002", "SettleAdjustFarPlugin_3", "tmc-tm-formplugin", new Object[]{getModel().getProperty(key).getDisplayName().getLocaleValue()}), 2000);
                    this.getView().updateView(key);
                    e.setCancel(true);
                }
                break;
            case "settledaterange":
                if ((Boolean) getModel().getValue("isdaterange") && EmptyUtil.isEmpty(value)) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u4ea4\u5272\u65e5\u533a\u95f4\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ForexFwardAdjustPlugin_1", "tmc-tm-formplugin", new Object[0]), 2000);
                    this.getView().updateView(key);
                    e.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 通过业务日期加期限计算交割日
     */
    private void setDeliveryDate(String termProp, String dateProp) {

        // With no bizdate, the target date keeps whatever value it had.
        Date bizDate = (Date) getModel().getValue("bizdate");
        if (EmptyUtil.isEmpty(bizDate)) {
            return;
        }
        DynamicObjectCollection wc = CalendarHelper.get(getModel());

        String term = (String) getModel().getValue(termProp);

        // The term is added to bizdate pushed two days along the calendar. For example, if that
        // push returns Tuesday and the term is 1m, the settlement date lands one month after that
        // Tuesday.
        Date offsetDate = TradeBusinessHelper.callSettleDelayDate(wc, bizDate, 2);
        Date settleDate = TermUtils.getNextDateByBaseDate4ymd(term, offsetDate);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), dateProp, settleDate);
        // The range control shows both ends, so it is redrawn after either end changes.
        if ("settledate_start".equals(dateProp) || "settledate_end".equals(dateProp)) {
            this.getView().updateView("settledaterange");
        }

    }


    /**
     * 根据交割日计算期限
     */
    private void setTerm(String dateProp, String termProp) {
        // Inverse of setDeliveryDate: uses the same two-day base and writes the year-month-day
        // difference up to the settlement date as the term.
        Date settleDate = (Date) getModel().getValue(dateProp);
        Date bizDate = (Date) getModel().getValue("bizdate");
        if (EmptyUtil.isAnyoneEmpty(settleDate, bizDate)) {
            return;
        }
        DynamicObjectCollection wc = CalendarHelper.get(getModel());
        Date offsetDate = TradeBusinessHelper.callSettleDelayDate(wc, bizDate, 2);
        String term = TcDateUtils.getDiffYMD(offsetDate, settleDate);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), termProp, term);
    }

    /**
     * 调整交割日
     */
    private void setAdjDeliveryDate(String dateProp, String adjDateProp) {

        // A missing method or source date blanks the adjusted field, so an adjusted date never
        // outlives the date it came from.
        Date settleDate = (Date) getModel().getValue(dateProp);
        DynamicObjectCollection wc = CalendarHelper.get(getModel());
        String dateAdjMtd = (String) getModel().getValue("dateadjustmethod");
        if (EmptyUtil.isAnyoneEmpty(dateAdjMtd, settleDate)) {
            this.getModel().setValue(adjDateProp, null);
            return;
        }
        // Enum valueOf throws IllegalArgumentException if the stored text is not a constant name.
        AdjustMethodEnum adjMtdEnum = AdjustMethodEnum.valueOf(dateAdjMtd);
        Date adjSettleDate = TradeBusinessHelper.callAdjustSettleDate(wc, settleDate, adjMtdEnum);
        this.getModel().setValue(adjDateProp, adjSettleDate);
    }

}
