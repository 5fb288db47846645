/*
 * Keeps the dates, loan period and "N-M" FRA term of a forward rate agreement trade bill
 * consistent while the user edits it. propertyChanged dispatches on the changed field. Trade date
 * and settle delay drive the contract start date. The start date drives settle delay and, through
 * FRAchange, the settle date, loan period and end date. Editing the settle date, end date or loan
 * period recomputes the others and the FRA string. Derived fields are mostly written without
 * raising change events, so the cascade does not loop back into propertyChanged. The plugin also
 * filters the market lookup by currency and mirrors amount into bizrestamt.
 */
package kd.tmc.tm.formplugin.rate;

import java.util.Date;
import java.util.EventObject;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.CalendarTypeEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.common.util.TermUtils;
import kd.tmc.tm.common.helper.CalendarHelper;
import kd.tmc.tm.formplugin.trade.AbstractTradeBillEdit;

/**
 * @Description: 远期利率协议-编辑界面插件
 */
public class ForwRateAgreeEdit extends AbstractTradeBillEdit implements BeforeF7SelectListener {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e); 
        String key =  e.getProperty().getName();
        // Only the first change-set entry is read. The new and old values are used only by the
        // calendar type and reference calendar branches.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        switch(key){
            // 日期调整方式改变，结算日、到期日顺延日期变更
            case "dateadjustmethod":
            // Any change to the adjustment method or calendar source recomputes both adjusted
            // dates from the unadjusted settle and end dates.
            case "workcalendar": 
            case "workingplan":
                //如果工作日历，调整方式有改变，重新计算结算日、到期日调整值。
                setAdjustDate("settledate", "adjustsettledate");
                setAdjustDate("enddate", "adjustenddate");
                break;
            case "calendartype" :
                // Picking one calendar type clears the calendar field that belongs to the other
                // type.
                if (CalendarTypeEnum.WORKING_PLAN.getValue().equals(newValue)) {
                    getModel().setValue("indexcalendar", null);
                }
                if (CalendarTypeEnum.TBD_CALENDAR.getValue().equals(newValue)) {
                    getModel().setValue("referrateworkingplan", null);
                }
                break;
            case "referrateworkingplan":
                DynamicObjectCollection col = (DynamicObjectCollection)getModel().getValue("referrateworkingplan");
                // Selecting more than four calendars rolls the field back to its value before this
                // change and shows a tip; four or fewer are kept.
                if(col.size() > 4){
                    getModel().setValue("referrateworkingplan", oldValue);
                    getView().showTipNotification(ResManager.loadKDString("所选日历数量应小于或等于4个。", "TradeBillEdit_2", "tmc-tm-formplugin", new Object[0]));
                }
                break;
            case "currency"://币种
                // Market is cleared without firing its own change event before the helpers refill
                // market and work calendar for the new currency.
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "market", null);
                TradeBusinessHelper.initMarketValue(getModel(), getView(), "market", "currency");
                TradeBusinessHelper.initWorkCalendar(getModel(), getView(), "currency", "workcalendar");
                break;
            case "amount"://名义本金
                // bizrestamt mirrors the notional amount on every edit; beforeBindData does the
                // same when a bill is first opened as new.
                getModel().setValue("bizrestamt", this.getModel().getValue("amount"));
                break;
            case "settledelay"://结算提前天数
            case "bizdate"://交易日期  重新计算远期合约开始日
                // setStartDate writes the start date with a normal setValue, so the startdate
                // branch below then runs and recomputes settle delay and the FRA-driven dates.
                setStartDate();
                break;

            case "startdate"://远期合约开始日
                // The check passes when either date is empty, and equal dates are allowed: trade
                // date 1 March with start date 1 March is accepted.
                if(isDate1AfterOrEqualDate2("startdate", "bizdate")) {
                    //重新计算结算提前天数。远期合约开始日 减 交易日期。
                    setSettleDelay();
                    //重新计算利率周期，根据FRA
                    FRAchange();
                } else {
                    // Clearing through setValue re-enters this branch with an empty start date,
                    // which passes the check.
                    getModel().setValue("startdate", null);
                    getView().showErrorNotification(ResManager.loadKDString("远期合约开始日必须大于等于交易日期。",
                            "ForwRateAgreeEdit_0", "tmc-tm-formplugin", new Object[0]));
                }
                break;
            case "loanperiod"://贷款期限
                // The end date is moved first, so setFRA measures the new end date.
                loanPeriod_ChangeEvent();
                //根据到期日、结算日及贷款期，重新计算FRA。
                setFRA();
                break;

            case "fra"://FRA
                //根据FRA重新计算结算日、贷款期；参数远期合约开始日
                FRAchange();
                break;

            case "settledate"://结算日
                    // 结算日须大于远期合约开始日
                    if(isDate1AfterDate2("settledate", "startdate")){
                        // 到期日大于结算日,根据结算日、到期日，重新计算贷款期限
                        if(isDate1AfterDate2("enddate", "settledate")){
                            setLoanPeriod(key);
                            //设置结算日调整方式
                            setAdjustDate("settledate", "adjustsettledate");
                             //根据到期日、重新计算FRA。
                            setFRA();
                        }else{
                            // Clearing through setValue re-enters this case with an empty settle
                            // date; both checks then pass and each recalculation returns early on
                            // the missing date.
                            getModel().setValue("settledate", null);
                            getView().showErrorNotification(ResManager.loadKDString("合约贷款到期日必须大于合约结算日期。", "ForwRateAgreeEdit_1", "tmc-tm-formplugin", new Object[0]));
                        }
                    }
                   else {
                        getModel().setValue("settledate", null);
                        getView().showErrorNotification(ResManager.loadKDString("合约结算日期必须大于远期合约开始日。", "ForwRateAgreeEdit_2", "tmc-tm-formplugin", new Object[0]));
                    }
                    break;
            case "enddate"://到期日
                if(isDate1AfterDate2("enddate", "settledate")){
                    setLoanPeriod(key);
                    //设置到期日调整方式
                    setAdjustDate("enddate", "adjustenddate");
                    //根据到期日、重新计算FRA。
                    setFRA();
                }else{
                    getModel().setValue("enddate", null);
                    getView().showErrorNotification(ResManager.loadKDString("合约贷款到期日必须大于合约结算日期。", "ForwRateAgreeEdit_1", "tmc-tm-formplugin", new Object[0]));
                }
                break;
            default:break;
        }
    }

    /**
     * An empty term does nothing. A term that TermUtils accepts moves the end date to settle date
     * plus the term, when a settle date exists. A term it rejects is cleared silently.
     */
    protected void loanPeriod_ChangeEvent() {
        String loanPeriod = (String)getModel().getValue("loanperiod");
        if (EmptyUtil.isEmpty(loanPeriod)) {
            return;
        }
        
        if (TermUtils.isRightFormat(getModel(), getView(), loanPeriod)) {
            Date settledate = (Date)getModel().getValue("settledate");
            if (EmptyUtil.isNoEmpty(settledate)) {
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "enddate", 
                        TermUtils.getDateByBaseDate4ymd(loanPeriod, settledate));
                setAdjustDate("enddate", "adjustenddate");
            }
        } else {
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "loanperiod", null);
        }
    } 

    /**
     * Returns true when either date is missing, so an incomplete pair never blocks an edit. Equal
     * dates return false.
     */
    private boolean isDate1AfterDate2(String dateProp1, String dateProp2){
        Date date1 = (Date)getModel().getValue(dateProp1);
        Date date2 = (Date)getModel().getValue(dateProp2);
        if(EmptyUtil.isAnyoneEmpty(new Object[]{date1, date2})){
            return true;
        }
        return date1.after(date2);
    }

    /**
     * Same as isDate1AfterDate2, but inclusive: equal dates return true.
     */
    private boolean isDate1AfterOrEqualDate2(String dateProp1, String dateProp2){
        Date date1 = (Date)getModel().getValue(dateProp1);
        Date date2 = (Date)getModel().getValue(dateProp2);
        if(EmptyUtil.isAnyoneEmpty(new Object[]{date1, date2})){
            return true;
        }
        return !date1.before(date2);
    }

    /**
     * Writes the year-month-day difference between settle and end date without raising an event,
     * so the loanperiod branch does not move the end date back.
     */
    protected void setLoanPeriod(String changeDateProp) {
        Date settleDate = (Date)getModel().getValue("settledate");
        Date endDate = (Date)getModel().getValue("enddate");
        if (!EmptyUtil.isAnyoneEmpty(new Object[] { settleDate, endDate })) {
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "loanperiod", 
                    TcDateUtils.getDiffYMD(settleDate, endDate));
        }
    }

    /**
     * @Description: 根据到期日、结算日重新计算FRA。 若结算日不是数字月时，则FRA清空且不允许填写 若结算日是数字月时，返回格式：N-M
     *               的格式的内容，远期合约开始日以月份为单位，到结算日、到期日的间隔为N、M，则FRA依次以-为间隔填到FRA中
     */
    public void setFRA() {
        // All three dates are required; otherwise the FRA field is left as it is.
        if (EmptyUtil.isAnyoneEmpty(new Object[] { getModel().getValue("startdate"), getModel().getValue("settledate"), getModel().getValue("enddate") })) {
            return;
        } 
        int N = getDiffMonth("startdate", "settledate");
        int M = getDiffMonth("startdate", "enddate");
        // Example: start 15 Jan, settle 15 Apr, end 15 Oct gives N=3 and M=9, so the FRA is "3-9".
        // A settle date of 20 Apr gives -1, so the FRA is disabled and cleared.
        if (N == -1 || M == -1) {
            getView().setEnable(false, new String[] { "fra" });
            // Written without an event, so the fra branch does not run FRAchange and move the
            // dates the user just entered.
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "fra", null);
        } else {
            getView().setEnable(true, new String[] { "fra" });
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "fra", String.format("%d-%d", N, M));
        }
    }


    /**
     * @Description: 获取两个日期之间的整月差值，不是整月时返回-1
     *
     * @Param: 开始日与结束日
     *
     * @Return: 月份差值int
     */
    public int getDiffMonth(String start, String end) {
        Date enddate = (Date)getModel().getValue(end);
        Date startdate = (Date)getModel().getValue(start);
        // The utility's month count is checked by stepping the start date forward that many
        // months. Any day mismatch means the span is not a whole number of months and -1 is
        // returned.
        int diffMonth = TcDateUtils.getDiffMonth(startdate, enddate);
        Date diffDate = TcDateUtils.getNextMonth(startdate, diffMonth);
        if (TcDateUtils.isSameDay(enddate, diffDate)) {
            return diffMonth;
        }
        return -1;
    }

    /**
     * @Description: 计算远期合约开始日与交易日期的间隔天数，赋值给结算提前天数
     */
    public void setSettleDelay() {
        Date bizdate = (Date)getModel().getValue("bizdate");
        Date startdate = (Date)getModel().getValue("startdate");
        // Written without an event, so the settledelay branch does not call setStartDate and
        // overwrite the start date just entered.
        if (EmptyUtil.isNoEmpty(bizdate) && EmptyUtil.isNoEmpty(startdate)) {
            // 结算提前天数 = 远期合约开始日 - 交易日期
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "settledelay",
                    TcDateUtils.getDiffDays(bizdate, startdate));
        }
    }

    /**
     * @Description: 根据交易日期与结算提前天数更改远期合约开始日
     */
    public void setStartDate() {
        Date bizdate = (Date)getModel().getValue("bizdate");
        if (EmptyUtil.isNoEmpty(bizdate)) { 
            int settledelay = 0;
            // A null settle delay counts as 0, so the start date becomes the trade date itself.
            if (getModel().getValue("settledelay") != null) {
                settledelay = (Integer)getModel().getValue("settledelay");
            } 
            // A normal setValue, so the startdate branch runs and validates the new date against
            // the trade date.
            getModel().setValue("startdate", TcDateUtils.getNextDay(bizdate, settledelay));
        } 
    }


    /**
     * 
     * @Description: 根据FRA计算结算日、贷款期与到期日。 N = FRA前一个数值，M = FRA后一个数值。则起算日+N月
     *               =结算日，结算日+(M-N)月= 到期日。 若N>=M，则报错。
     */
    public void FRAchange() {
        String FRA = (String)getModel().getValue("fra");
        if (EmptyUtil.isEmpty(FRA)) {
            return;
        } 
        // 校验i-j的格式
        String pattern = "^(\\d+)-(\\d+)$";
        // The pattern must match the whole text: "3-9" passes, while "3 - 9" or "3x9" fail.
        Pattern r = Pattern.compile(pattern);
        Matcher matcher = r.matcher(FRA);
        if(matcher.find()){
            int N = Integer.parseInt(matcher.group(1));
            int M = Integer.parseInt(matcher.group(2));
            // Equal or reversed terms such as "6-6" or "9-3" are rejected. Clearing through
            // setValue re-enters the fra branch, which returns on the empty value.
            if (N >= M) {
                getModel().setValue("fra", null);
                getView().showErrorNotification(ResManager.loadKDString("FRA后面的数值需要大于前面的数值。",
                        "ForwRateAgreeEdit_3", "tmc-tm-formplugin", new Object[0]));
                return;
            }
            // Example "3-9": settle date = start + 3 months, loan period "6m", end date = settle +
            // 6 months. setEndDate reads the settle date just written, so this order must stay.
            int loanPeriod = M - N;
            // 设置结算日
            setSettleDate(N);
            // 设置结算日调整方式
            setAdjustDate("settledate", "adjustsettledate");
            // 设置贷款期
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "loanperiod", loanPeriod + "m");
            // 设置到期日
            setEndDate(loanPeriod);
            // 设置到期日调整方式
            setAdjustDate("enddate", "adjustenddate");

        }else{
            getModel().setValue("fra", null);
            getView().showErrorNotification(ResManager.loadKDString("FRA数据需满足i-j格式。", "ForwRateAgreeEdit_4", "tmc-tm-formplugin", new Object[0]));    
        }
    }

    /**
     * @Description: 设置结算日的日期
     *
     *
     * @Param: 期限（int）
     *
     */
    public void setSettleDate(int period) {
        Date startdate = (Date)getModel().getValue("startdate");
        // Without a start date the settle date is left unchanged, and the later steps work from
        // the old settle date.
        if (!EmptyUtil.isEmpty(startdate)) {
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "settledate",
                TcDateUtils.getNextMonth(startdate, period));
        }
    }

    public void setAdjustDate(String dateProp, String adjDateProp) {
        String dateAdjMethod = (String)getModel().getValue("dateadjustmethod");
        Date date = (Date)getModel().getValue(dateProp);
        if (EmptyUtil.isAnyoneEmpty(new Object[] { date, dateAdjMethod })) {
            return;
        } 
        // The stored method text must equal an AdjustMethodEnum constant name; otherwise valueOf
        // throws IllegalArgumentException.
        AdjustMethodEnum adjustmethod = AdjustMethodEnum.valueOf(dateAdjMethod);
        if (!adjustmethod.equals(AdjustMethodEnum.no_adjust)) {
            DynamicObjectCollection workCalendars = CalendarHelper.get(getModel());
            // The time part is removed before adjusting against the calendars that CalendarHelper
            // collects from the model.
            Date adjDate = TradeBusinessHelper.callAdjustSettleDate(workCalendars, TcDateUtils.truncateDate(date), adjustmethod);
            // Written without a data-changed event, so the adjusted date never triggers
            // propertyChanged.
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), adjDateProp, adjDate);
        }else{
            // With no adjustment the adjusted date is a plain copy of the date.
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), adjDateProp, date);
        }
    }

    /**
     * @Description: 设置到期日的日期
     *
     *
     * @Param: 期限（int）
     *
     */
    public void setEndDate(int loanPeriod) {
        Date settledate = (Date)getModel().getValue("settledate");
        if (!EmptyUtil.isEmpty(settledate)) {
        // The end date is counted from the settle date, not the start date, so it moves whenever
        // the settle date does.
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "enddate",
                TcDateUtils.getNextMonth(settledate, loanPeriod));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        String fieldKey = arg.getProperty().getName();
        if (StringUtils.equals(fieldKey, "market")) {
            DynamicObject currency = (DynamicObject)getModel().getValue("currency");
            if (EmptyUtil.isNoEmpty(currency)) {
                // The market list shows only markets of the selected currency; with no currency it
                // is left unfiltered.
                QFilter qFilter = new QFilter("currency.id", "=", currency.getPkValue());
                ListShowParameter showParameter = (ListShowParameter)arg.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(qFilter);
            } 
        } 
    }

    @Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Only for new bills, so bizrestamt on saved bills is not overwritten when they are
		// opened.
		if(this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)){
			getModel().setValue("bizrestamt", this.getModel().getValue("amount"));
		}
	}

    @Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit market = this.getView().getControl("market");
		// This registration routes the market lookup to beforeF7Select.
		market.addBeforeF7SelectListener(this);
	}
}
