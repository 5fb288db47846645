/*
 * Drives the edit form of a swap trade bill, either an interest-rate swap or a currency swap, with
 * a pay leg and a receive leg whose fields mostly come in pairs: plain keys for the pay leg and a
 * "rec" prefix for the receive leg. The lifecycle hooks set up market pickers, derive the start
 * date from the business date and settlement delay, and set visibility, enablement and date limits
 * from the bound data. After that, propertyChanged sends each field change to a handler that
 * recomputes dependent dates, amounts, first fixing values and, for currency swaps, exchange rates
 * from the price rule's forex quote. Derived values written with getModel().setValue come back
 * through propertyChanged and chain further handlers; those written through the TmcViewInputHelper
 * ...WithoutPropChgEvt helpers skip that dispatch. Most helpers take a boolean that is true for
 * the pay leg and false for the receive leg.
 */
package kd.tmc.tm.formplugin.rate;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FieldTip;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.fieldtip.DeleteRule;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.CalendarTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.common.util.TermUtils;
import kd.tmc.tm.common.enums.ConfigPayTypeEnum;
import kd.tmc.tm.common.enums.QuotaFrequency;
import kd.tmc.tm.common.enums.RateSwapsPayTypeEnum;
import kd.tmc.tm.common.enums.RateTypeEnum;
import kd.tmc.tm.common.enums.SwapTypeEnum;
import kd.tmc.tm.common.helper.CalendarHelper;
import kd.tmc.tm.common.helper.ForexHelper;
import kd.tmc.tm.common.helper.RateSwapHelper;
import kd.tmc.tm.formplugin.trade.AbstractTradeBillEdit;

/**
 * 利率互换
 *
 */
public class RateSwapsEdit extends AbstractTradeBillEdit implements BeforeF7SelectListener, TabSelectListener {

    /**
     * Registers this plugin as the F7 listener of both market pickers, so beforeF7Select can
     * filter them. It registers the tab listener only when the form actually contains the tabap
     * container.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit payMarketEdit = this.getView().getControl("market");
        BasedataEdit recMarketEdit = this.getView().getControl("recmarket");

        // Both pickers share one handler, and beforeF7Select tells them apart by the property
        // name.
        payMarketEdit.addBeforeF7SelectListener(this);
        recMarketEdit.addBeforeF7SelectListener(this);

        Tab tabap = this.getView().getControl("tabap");
        if (tabap != null) {
            tabap.addTabSelectListener(this);
        }
    }

    /**
     * F7单据选择前事件
     *
     * @param arg BeforeF7SelectEvent
     */
    public void beforeF7Select(BeforeF7SelectEvent arg) {

        // The pay-leg picker "market" is filtered by "currency", and "recmarket" by "reccurrency".
        // When the leg currency is still empty, no filter is set and the picker lists every
        // market.
        String fieldKey = arg.getProperty().getName();
        if ((StringUtils.equals(fieldKey, "market") || StringUtils.equals(fieldKey, "recmarket"))) {
            DynamicObject currency = StringUtils.equals(fieldKey, "market") ? (DynamicObject) this.getModel().getValue("currency") :
                    (DynamicObject) this.getModel().getValue("reccurrency");
            // 行情只能选择对应币种的
            if (EmptyUtil.isNoEmpty(currency)) {
                QFilter qFilter = new QFilter("currency.id", "=", currency.getPkValue());
                ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        }
    }



    /**
     * The superclass fills its defaults first. Then the start date is derived from bizdate and
     * settledelay, and both leg value dates are seeded from it. Because those two writes use
     * setValue, they also run the valuedate cases, which recompute first confirm dates and
     * date-picker limits.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 重写AbstractTradeBillEdit的afterCreateNewData()
        super.afterCreateNewData(e);
        // 自动计算生效日期
        setStartDate();
        this.getModel().setValue("valuedate", this.getModel().getValue("startdate"));
        this.getModel().setValue("recvaluedate", this.getModel().getValue("startdate"));
    }

    /**
     * Only a new bill recomputes the start date and seeds bizrestamt from amount. For saved bills
     * the stored start date is kept. The minimum end date is set in every status because it
     * depends only on startdate.
     */
    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        // 新增时根据业务日期计算生效日期
        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
            this.setStartDate();
            this.getModel().setValue("bizrestamt", this.getModel().getValue("amount"));
        }
        // 设置到期日最小日期 启动日期
        setControl_endDate();
    }

    /**
     * Keeps the end-date picker from going before the start date. When startdate is empty, the
     * picker's earlier minimum is left in place.
     */
    private void setControl_endDate() {
        if (EmptyUtil.isNoEmpty(this.getModel().getValue("startdate"))) {
            DateEdit endDateEdit = this.getView().getControl("enddate");
            endDateEdit.setMinDate((Date) this.getModel().getValue("startdate"));
        }
    }

    /**
     * Applies every view rule that depends on loaded values, since propertyChanged has not run for
     * the data just bound. The fields locked here are derived elsewhere, such as the adjusted end
     * date from setAdjustedEndDate. payTypeChangeEvt runs last and may force a stub flag to false,
     * which re-enters propertyChanged and hides that leg's stub fields again.
     */
    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        //调整到期日、付息方和收息方第一次固定日不可修改
        this.getView().setEnable(false, "adjustedenddate","firstfixeddate","recfirstfixeddate");

        this.setControlByStub();
        this.setControlByRecStub();
        this.setControlStubDate(true);
        this.setControlStubDate(false);
        this.setControlBeforeInitDate(true);
        this.setControlBeforeInitDate(false);
        this.setControlBaseCurrencyRate();
        this.payTypeChangeEvt("paytype");
        this.payTypeChangeEvt("recpaytype");
    }

    /**
     * 根据结算币种是否是基币来显示基币相关汇率
     * @return boolean true:显示基币相关汇率， false:结算货币就是基币
     */
    private boolean setControlBaseCurrencyRate(){
        //如果结算货币是基币，不显示基币相关汇率
        boolean isShow = !this.isBaseCurrency();
        // isBaseCurrency is true when either leg currency equals the organisation's base currency,
        // so these two rate fields show only when neither leg uses it. With no organisation set,
        // isBaseCurrency returns false and the fields are shown.
        String[] rateFields = {"currentrate2", "currentrate3"};
        TmcViewInputHelper.registerVisibleStatus(this.getView(),  rateFields, isShow);
        return isShow;
    }

    /**
     * Checks the raw posted text before it reaches the model. A failed check shows an error tip,
     * cancels the post and calls updateView so the field shows the model's value again. A passed
     * check sends a success tip whose DeleteRule removes an earlier tip on the same field. The
     * posted value is read as a String of numeric text.
     */
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control) e.getSource();
        String key = source.getKey();
        switch (key) {
            case "fixedrate":
            case "recfixedrate":
                // The allowed lower bound comes from a setting. If zero is allowed, "0" passes and
                // "-0.5" fails. If it is not allowed, "0" fails as well. An empty input counts as
                // zero, so it fails only when zero is not allowed.
                boolean isFixedInterestRateAllowZero = RateSwapHelper.isFixedInterestRateAllowZero();
                BigDecimal v = EmptyUtil.isEmpty(e.getValue()) ? BigDecimal.ZERO : new BigDecimal((String)e.getValue());

                FieldTip tip = new FieldTip();
                tip.setFieldKey(key);
                if(isFixedInterestRateAllowZero && v.compareTo(BigDecimal.ZERO) < 0){
                    tip.setLevel(FieldTip.FieldTipsLevel.Error);
                    tip.setTip(ResManager.loadKDString("输入数值应大于或等于0。", "RateSwapsEdit_4", "tmc-tm-formplugin",new Object[0]));
                    this.getView().showFieldTip(tip);
                    e.setCancel(true);
                    this.getView().updateView(key);
                }else if(!isFixedInterestRateAllowZero && v.compareTo(BigDecimal.ZERO) <= 0) {
                    tip.setLevel(FieldTip.FieldTipsLevel.Error);
                    tip.setTip(ResManager.loadKDString("输入数值要大于0。", "RateSwapsEdit_2", "tmc-tm-formplugin",new Object[0]));
                    this.getView().showFieldTip(tip);
                    e.setCancel(true);
                    this.getView().updateView(key);
                }else {
                    DeleteRule deleteRule = new DeleteRule();
                    deleteRule.setFields(Collections.singletonList(key));
                    tip.setDeleteRule(deleteRule);
                    tip.setSuccess(true);
                    this.getView().showFieldTip(tip);
                }
                break;
            // A reset frequency must be a whole number from 1 to 12. "0" and "13" fail the range
            // test. An empty input counts as zero, so it fails too.
            case "rateresetfreq":
            case "recrateresetfreq":
                BigDecimal value = EmptyUtil.isEmpty(e.getValue()) ? BigDecimal.ZERO : new BigDecimal((String)e.getValue());
                FieldTip tips = new FieldTip();
                tips.setFieldKey(key);

                if(value.compareTo(BigDecimal.ZERO) <= 0 || value.compareTo(BigDecimal.valueOf(12))>0){
                    tips.setLevel(FieldTip.FieldTipsLevel.Error);
                    tips.setTip(ResManager.loadKDString("请输入1-12的整数。", "RateSwapsEdit_3", "tmc-tm-formplugin",new Object[0]));
                    this.getView().showFieldTip(tips);
                    e.setCancel(true);
                    this.getView().updateView(key);
                }else {
                    // intValue drops the fraction: for "2.5", new BigDecimal(2) differs from 2.5,
                    // so it is rejected. compareTo ignores scale, so "3.0" equals 3 and is
                    // accepted.
                    if(new BigDecimal(value.intValue()).compareTo(value) != 0){
                        tips.setLevel(FieldTip.FieldTipsLevel.Error);
                        tips.setTip(ResManager.loadKDString("请输入1-12的整数。", "RateSwapsEdit_3", "tmc-tm-formplugin",new Object[0]));
                        this.getView().showFieldTip(tips);
                        e.setCancel(true);
                        this.getView().updateView(key);
                    }else {
                        DeleteRule deleteRule = new DeleteRule();
                        deleteRule.setFields(Collections.singletonList(key));
                        tips.setDeleteRule(deleteRule);
                        tips.setSuccess(true);
                        this.getView().showFieldTip(tips);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches on the changed property's key. Only the first entry of the change set is read.
     * Paired pay/receive fields share one case, and key.equals picks the leg for the helper call.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();

        Object newValue = e.getChangeSet()[0].getNewValue();
        // oldValue is used only by the working-plan cases, to put back the previous selection.
        Object oldValue = e.getChangeSet()[0].getOldValue();

        switch (key) {
            // Working plans and work calendars exclude each other: choosing the working-plan type
            // clears both legs' work calendars, and choosing the calendar type clears both working
            // plans. Any other value clears nothing.
            case "calendartype":
                //按工作计划时清空工作日历
                if (CalendarTypeEnum.WORKING_PLAN.getValue().equals(newValue)){
                    this.getModel().setValue("recworkcalendar", null);
                    this.getModel().setValue("payworkcalendar", null);
                }
                //按工作日历时清空工作计划
                if (CalendarTypeEnum.TBD_CALENDAR.getValue().equals(newValue)){
                    this.getModel().setValue("recworkingplan", null);
                    this.getModel().setValue("payworkingplan", null);
                }
                break;
            case "rateswaptype":
                this.swapTypeChangeEvt();
                break;
            // Both inputs of the start-date rule lead to a recompute. setStartDate writes
            // startdate with setValue, so the startdate case below also runs.
            case "bizdate":
            case "settledelay":
                setStartDate();
                break;
            // Order matters here. The settlement delay is re-derived first, then the end-date
            // minimum, then the end date from the term, which is written silently and so also
            // updates the adjusted end date and stub limits. Last, the value dates are copied, and
            // their own cases recompute first confirm dates.
            case "startdate":
                setSettleDelay();
                setControl_endDate();
                setEndDateWithoutPropChg();
                Date startDate = (Date)this.getModel().getValue("startdate");
                // An emptied start date leaves both value dates as they were.
                if(!EmptyUtil.isEmpty(startDate)){
                    this.getModel().setValue("valuedate", startDate);
                    this.getModel().setValue("recvaluedate", startDate);
                }
                break;
            case "term":
                this.termChangeEvt();
                break;
            // The end date drives the term in reverse, which may show the front-stub warning. The
            // adjusted end date and the stub pay-date maximums follow the new end date.
            case "enddate":
                this.setTermWithoutPropChg();
                this.setAdjustedEndDate();
                this.setControlStubDate(true);
                this.setControlStubDate(false);
                break;
            // The settlement delay and the adjusted end date are both business-day results from
            // CalendarHelper.get, so a calendar change recomputes both.
            case "workcalendar":
            case "workingplan":
                this.setSettleDelay();
                this.setAdjustedEndDate();
                break;
            case "endadjmethod":
                this.setAdjustedEndDate();
                break;
            case "currency":
            case "reccurrency":
                this.currencyChangeEvt(key.equals("currency"), newValue);
                break;
            case "pricerule":
                this.priceRuleChangeEvt();
                break;
            case "amount":
                amountChangeEvt();
                break;
            case "recamount":
                recAmountChangeEvt();
                break;
            // A value date sets the first confirm date of its own leg and the maximum initial
            // reference date. Both legs' stub ranges are refreshed, because setControlStubDate
            // reads each leg's own value date.
            case "valuedate":
            case "recvaluedate":
                RateSwapHelper.calFirstComfirmDate(this.getModel(), this.getView(), key.equals("valuedate"), true, true);
                this.setControlBeforeInitDate(key.equals("valuedate"));
                //更新存根期间付款日的可选日期范围
                this.setControlStubDate(true);
                this.setControlStubDate(false);
                break;
            // The rate type decides whether the stub reference-rate fields are visible, so stub
            // visibility is re-applied before the fixing logic.
            case "ratetype":
                this.setControlByStub();
                this.rateTypeChangeEvt(key, true);
                break;
            case "recratetype":
                this.setControlByRecStub();
                this.rateTypeChangeEvt(key, false);
                break;
            case "paytype":
            case "recpaytype":
                this.payTypeChangeEvt(key);
                break;
            case "paydatetype":
            case "recpaydatetype":
                this.payDateTypeChangeEvt(key);
                break;
            case "ratequotafreq":
            case "recratequotafreq":
                this.quotaFreqChangeEvt(key);
                break;
            // After the pay leg's first confirm date is recalculated, the "delay" reset type
            // empties the first fixed date and rate. The helper used is named for writing without
            // marking the data as changed.
            case "rateresettype":
                RateSwapHelper.calFirstComfirmDate(this.getModel(), this.getView(), true,true,true);
                String rateresettype = (String)this.getModel().getValue("rateresettype");
                if("delay".equals(rateresettype)){
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "firstfixeddate", null);
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "firstfixedrate", null);
                }
                break;
            case "recrateresettype":
                RateSwapHelper.calFirstComfirmDate(this.getModel(), this.getView(), false,true,true);
                String recrateresettype = (String)this.getModel().getValue("recrateresettype");
                if("delay".equals(recrateresettype)){
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "recfirstfixeddate", null);
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "recfirstfixedrate", null);
                }
                break;
            case "rateresetoffset":
            case "recrateresetoffset":
                RateSwapHelper.calFirstComfirmDate(this.getModel(), this.getView(), key.equals("rateresetoffset"),true,true);
                break;
            case "payfrequency":
            case "recpayfrequency":
                this.freqChangeEvt(key);
                break;
            case "firstpaycopdate":
            case "recfirstpaycopdate":
                RateSwapHelper.calFirstComfirmDate(this.getModel(), this.getView(), key.equals("firstpaycopdate"),true,true);
                break;
            case "stub":
            case "stubtype":
                this.setControlByStub();
                break;
            case "recstub":
            case "recstubtype":
                this.setControlByRecStub();
                break;
            // Both stub reference rates of the pay leg follow the leg's reference index. The
            // receive case below does the same for its fields.
            case "refindex":
                this.getModel().setValue("firstreferrate", this.getModel().getValue("refindex"));
                this.getModel().setValue("penureferrate", this.getModel().getValue("refindex"));
                break;
            case "recrefindex":
                this.getModel().setValue("recfirstreferrate", this.getModel().getValue("recrefindex"));
                this.getModel().setValue("recpenureferrate", this.getModel().getValue("recrefindex"));
                break;
            // Forces the sign of the initial exchange amount: the pay leg is kept non-negative
            // (-500 becomes 500) and the receive leg non-positive (500 becomes -500). The write
            // skips the change event, so this case does not run again.
            case "initexamount":
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "initexamount", ((BigDecimal) newValue).abs());
                break;
            case "recinitexamount":
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "recinitexamount", ((BigDecimal) newValue).abs().negate());
                break;
            // A leg may select at most four working plans. A fifth puts back the previous
            // collection and shows a tip.
            case "recworkingplan":
                DynamicObjectCollection recWorkingPlans = (DynamicObjectCollection)this.getModel().getValue("recworkingplan");
                if(recWorkingPlans.size() > 4){
                    this.getModel().setValue("recworkingplan",oldValue);
                    this.getView().showTipNotification(ResManager.loadKDString("所选日历数量应小于或等于4个。", "TradeBillEdit_2", "tmc-tm-formplugin",new Object[0]));
                }
                break;
            case "payworkingplan":
                DynamicObjectCollection payWorkingPlans = (DynamicObjectCollection)this.getModel().getValue("payworkingplan");
                if(payWorkingPlans.size() > 4){
                    this.getModel().setValue("payworkingplan",oldValue);
                    this.getView().showTipNotification(ResManager.loadKDString("所选日历数量应小于或等于4个。", "TradeBillEdit_2", "tmc-tm-formplugin",new Object[0]));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Pay-leg stub layout. With the stub on, stubtype is shown and all four stub fields are hidden
     * first. "front" then shows and requires the first pay date and first reference rate, and
     * "end" does the same for the penultimate pair. A reference rate is visible only when the rate
     * type is "float", but it is still registered as required. Any other stubtype leaves all four
     * hidden and changes no required flags. With the stub off, all five fields are hidden and made
     * optional.
     */
    private void setControlByStub(){
        // 根据存根期间设置存根期间类型和互换条款（浮动端、固定端）存根期-前端，存根期-后端
        boolean isStub = (boolean)this.getModel().getValue("stub");
        String stubType = (String)this.getModel().getValue("stubtype");
        String rateType = (String)this.getModel().getValue("ratetype");
        if (isStub) {
            this.getView().setVisible(true, new String[]{"stubtype"});
            this.getView().setVisible(false, new String[]{"firstpaycopdate","penupaycopdate","firstreferrate","penureferrate"});
            if ("front".equals(stubType)) {
                this.getView().setVisible(true, new String[]{"firstpaycopdate","firstreferrate"});
                this.getView().setVisible("float".equals(rateType), new String[]{"firstreferrate"});
                TmcViewInputHelper.registerMustInput(this.getView(),true, new String[]{"firstpaycopdate","firstreferrate"});
                TmcViewInputHelper.registerMustInput(this.getView(),false, new String[]{"penupaycopdate","penureferrate"});
            }
            if ("end".equals(stubType)) {
                this.getView().setVisible(true, new String[]{"penupaycopdate","penureferrate"});
                this.getView().setVisible("float".equals(rateType), new String[]{"penureferrate"});
                TmcViewInputHelper.registerMustInput(this.getView(),false, new String[]{"firstpaycopdate","firstreferrate"});
                TmcViewInputHelper.registerMustInput(this.getView(),true, new String[]{"penupaycopdate","penureferrate"});
            }
        } else {
            this.getView().setVisible(false, new String[]{"stubtype","firstpaycopdate","firstreferrate","penupaycopdate","penureferrate"});
            TmcViewInputHelper.registerMustInput(this.getView(),false, new String[]{"stubtype","firstpaycopdate","firstreferrate","penupaycopdate","penureferrate"});
        }
    }

    /**
     * The same rules as setControlByStub, applied to the receive leg's rec-prefixed stub, stub
     * type, rate type and stub fields.
     */
    private void setControlByRecStub(){
        // 根据存根期间设置存根期间类型和互换条款（浮动端、固定端）存根期-前端，存根期-后端
        boolean isStub = (boolean)this.getModel().getValue("recstub");
        String stubType = (String)this.getModel().getValue("recstubtype");
        String rateType = (String)this.getModel().getValue("recratetype");
        if (isStub) {
            this.getView().setVisible(true, new String[]{"recstubtype"});
            this.getView().setVisible(false, new String[]{"recfirstpaycopdate","recpenupaycopdate","recfirstreferrate","recpenureferrate"});
            if ("front".equals(stubType)) {
                this.getView().setVisible(true, new String[]{"recfirstpaycopdate","recfirstreferrate"});
                this.getView().setVisible("float".equals(rateType), new String[]{"recfirstreferrate"});

                TmcViewInputHelper.registerMustInput(this.getView(),true, new String[]{"recfirstpaycopdate","recfirstreferrate"});
                TmcViewInputHelper.registerMustInput(this.getView(),false, new String[]{"recpenupaycopdate","recpenureferrate"});

            }
            if ("end".equals(stubType)) {
                this.getView().setVisible(true, new String[]{"recpenupaycopdate","recpenureferrate"});
                this.getView().setVisible("float".equals(rateType), new String[]{"recpenureferrate"});
                TmcViewInputHelper.registerMustInput(this.getView(),false, new String[]{"recfirstpaycopdate","recfirstreferrate"});
                TmcViewInputHelper.registerMustInput(this.getView(),true, new String[]{"recpenupaycopdate","recpenureferrate"});
            }
        } else {
            this.getView().setVisible(false, new String[]{"recstubtype","recfirstpaycopdate","recfirstreferrate","recpenupaycopdate","recpenureferrate"});
            TmcViewInputHelper.registerMustInput(this.getView(),false, new String[]{"recstubtype","recfirstpaycopdate","recfirstreferrate","recpenupaycopdate","recpenureferrate"});
        }
    }

    /**
    * 是否是利率互换
    **/
    protected boolean isRate(){
        // True only when rateswaptype equals the rate swap value. A currency swap, or any other
        // type, gives false, and then the amount handlers take the currency-swap path.
        return this.getModel().getValue("rateswaptype").equals(SwapTypeEnum.rate.getValue());
    }

    /**
     * 该笔业务交易 结算币种为组织本位币
     * @return true:该笔业务交易结算币种为本位币    false:该笔业务交易结算币种不为本位币
     */
    protected boolean isBaseCurrency(){

        //默认该笔业务交易结算币种不为本位币
        boolean isBaseCurrency = false;
        // With no organisation, the result is false before any lookup is made.
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if(org == null) {
            return isBaseCurrency;
        }
        //取组织的本位币信息
        Long orgId = (Long) ((DynamicObject)this.getModel().getValue("org")).getPkValue();
        // getBaseAccountingInfo supplies the base currency id under "baseCurrencyID". For example,
        // with pay currency USD, receive currency CNY and base CNY, the result is true and
        // currentrate2 and currentrate3 are hidden.
        Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo(orgId);
        DynamicObject payCurrency = (DynamicObject) this.getModel().getValue("currency");
        DynamicObject recCurrency = (DynamicObject) this.getModel().getValue("reccurrency");

        if(EmptyUtil.isNoEmpty(result)){
            //取出组织下的 基币 主币别
            Long baseCurrencyID = result.get("baseCurrencyID");
            isBaseCurrency = (!EmptyUtil.isAnyoneEmpty(baseCurrencyID, payCurrency) && baseCurrencyID.equals(payCurrency.getPkValue()))
                || (!EmptyUtil.isAnyoneEmpty(baseCurrencyID, recCurrency) && baseCurrencyID.equals(recCurrency.getPkValue()));
        }

        return isBaseCurrency;
    }

    /**
     * For currency swaps, nominalrate = |amount / recamount|, rounded half-up to 10 decimals. For
     * example, amount 700 and recamount -100 give 7.0000000000. A zero recamount skips the update,
     * which avoids division by zero, and leaves the old rate in place.
     */
    private void calExchangeRate(){
        BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
        BigDecimal recAmount = (BigDecimal) this.getModel().getValue("recamount");
        // 互换类型为外汇/货币时
        if(!this.isRate() && recAmount.compareTo(BigDecimal.ZERO)!=0) {
            this.getModel().setValue("nominalrate", amount.divide(recAmount, 10, BigDecimal.ROUND_HALF_UP).abs());
        }
    }

    /**
     * 期限是否为付息周期的非整倍数
     * @param frequencyField 付息周期
     * @return true 为非整倍数
     */
    protected boolean isRecresidual(String frequencyField){
        // Returns true when both term and frequency are filled and RateSwapHelper.isIntMultiple
        // reports that the term is not a whole multiple of the frequency. If either value is
        // empty, it returns false.
        String term = (String) this.getModel().getValue("term");
        String frequency = (String) this.getModel().getValue(frequencyField);
        if(!EmptyUtil.isAnyoneEmpty(term,frequency)){
            boolean isIntMultiple = EmptyUtil.isNoEmpty(frequency) && RateSwapHelper.isIntMultiple(term,frequency);
            return !isIntMultiple;
        }
        return false;
    }

    /**
     * Computes enddate = startdate + term through TermUtils.getDateByBaseDate4ymd. Because the
     * write skips the enddate case, which would rebuild the term from the dates, this method
     * refreshes the adjusted end date and stub limits itself. Nothing changes if either input is
     * empty.
     */
    protected void setEndDateWithoutPropChg() {
        Date startDate = (Date) this.getModel().getValue("startdate");
        String term = (String) this.getModel().getValue("term");
        if (!EmptyUtil.isAnyoneEmpty(startDate, term)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "enddate", TermUtils.getDateByBaseDate4ymd(term, startDate));
            this.setAdjustedEndDate();
            this.setControlStubDate(true);
            this.setControlStubDate(false);
        }
    }

    /**
     * The reverse of setEndDateWithoutPropChg: the term is rebuilt from the start and end dates by
     * TcDateUtils.getDiffYMD, written silently so termChangeEvt does not run, and then checked
     * against both payment frequencies.
     */
    protected void setTermWithoutPropChg() {
        Date endDate = (Date) this.getModel().getValue("enddate");
        Date startDate = (Date) this.getModel().getValue("startdate");
        if (!EmptyUtil.isAnyoneEmpty(startDate, endDate)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "term", TcDateUtils.getDiffYMD(startDate, endDate));
            this.checkNeedStub();
        }
    }

    /**
     * The adjusted end date is the end date moved by the shared calendars from CalendarHelper.get
     * according to endadjmethod. With an empty end date, the previous adjusted value stays.
     */
    protected void setAdjustedEndDate() {
        DynamicObjectCollection calendars = CalendarHelper.get(this.getModel());
        Date endDate = (Date)this.getModel().getValue("enddate");
        AdjustMethodEnum adjustMethod = AdjustMethodEnum.getEnumByValue((String)this.getModel().getValue("endadjmethod"));
        if(EmptyUtil.isNoEmpty(endDate)){
            this.getModel().setValue("adjustedenddate", TradeBusinessHelper.callAdjustSettleDate(calendars, endDate, adjustMethod));
        }
    }

    /**
     * Only a switch to the payment-schedule tab, on an edited bill still in SAVE status,
     * recalculates both legs' first confirm dates. These calls pass false as the second flag,
     * unlike the change handlers, which pass true.
     */
    public void tabSelected(TabSelectEvent e) {
        //切换到【收付款计划】页签且数据有改动时 重新计算付息方和收息方的第一次确认日
        String tabKey = e.getTabKey();
        if (tabKey.equals("tabpageap") && this.getModel().getDataChanged() &&
                TcBillStatusEnum.SAVE.getValue().equals(this.getModel().getValue("billstatus"))) {
            RateSwapHelper.calFirstComfirmDate(this.getModel(), this.getView(), true, false, true);
            RateSwapHelper.calFirstComfirmDate(this.getModel(), this.getView(), false, false, true);
        }
    }

    /**
     * 计算第一次固定日利率
     * @param isPay 是否付息方
     */
    protected void calFirstFixedRate(boolean isPay){
        // Starts with the pay-leg field keys and swaps them for the rec-prefixed ones when isPay
        // is false. Everything after this works through these variables.
        String rateQuoteFreq = "ratequotafreq";
        String fixedDate = "firstfixeddate";
        String referRate = "refindex";
        String rateMargin = "ratemargin";
        String workCalendars = "payworkcalendar";
        String beforeInitDate = "beforeinitdate";
        String rateAdjustMethod = "rateadjustmethod";
        String firstFixedRate = "firstfixedrate";

        if(!isPay){
            rateQuoteFreq = "recratequotafreq";
            fixedDate = "recfirstfixeddate";
            referRate = "recrefindex";
            rateMargin = "recratemargin";
            workCalendars = "recworkcalendar";
            beforeInitDate = "recbeforeinitdate";
            rateAdjustMethod = "recrateadjustmethod";
            firstFixedRate = "recfirstfixedrate";
        }

        // With daily quotation, the fixing looks up the reference rate on the first fixed date
        // itself. Otherwise it uses the initial reference date, adjusted by the leg's work
        // calendars and rate adjust method.
        boolean isDay = this.getModel().getValue(rateQuoteFreq).equals(QuotaFrequency.Day.getValue());
        Date firstFixedDate = (Date) this.getModel().getValue(fixedDate);
        // A fixing is computed only when the first fixed date is today or earlier. An empty or
        // future date clears the first fixed rate.
        if (EmptyUtil.isNoEmpty(firstFixedDate) && !firstFixedDate.after(TcDateUtils.getCurrentDate())) {
            DynamicObject refIndex = (DynamicObject) this.getModel().getValue(referRate);
            BigDecimal margin = (BigDecimal) this.getModel().getValue(rateMargin);
            Date date = null;
            if (isDay){
                date = firstFixedDate;
            }else {
                //按工作日历调整初始参考日
                DynamicObjectCollection calendars = (DynamicObjectCollection)this.getModel().getValue(workCalendars);
                Date initDate = (Date)this.getModel().getValue(beforeInitDate);
                AdjustMethodEnum adjustMethod = AdjustMethodEnum.getEnumByValue((String)this.getModel().getValue(rateAdjustMethod));
                // If any of the calendars, the initial date or the adjust method is missing, date
                // stays null and the existing first fixed rate is left as it is.
                if(!EmptyUtil.isAnyoneEmpty(calendars, initDate, adjustMethod)){
                    date = TradeBusinessHelper.callAdjustSettleDate(calendars, initDate, adjustMethod);
                }
            }
            if(!EmptyUtil.isAnyoneEmpty(refIndex,date)){
                // The first fixed rate is the market reference rate on that date plus the margin.
                // For example, a quote of 2.5 and a margin of 0.3 give 2.8. If no quote is found,
                // nothing is written.
                BigDecimal referRatePrice = MarketDataServiceHelper.referRate(refIndex.getString("number"), date);
                if(EmptyUtil.isNoEmpty(referRatePrice)){
                    this.getModel().setValue(firstFixedRate, referRatePrice.add(margin));
                }
            }
        }else{
            this.getModel().setValue(firstFixedRate, null);
        }
    }

    /**
     * 互换类型进行调整时
     * */
    protected void swapTypeChangeEvt(){
        // When the swap type changes, both legs' currencies, markets and amounts are cleared
        // without firing their handlers. This keeps currencyChangeEvt from copying currencies
        // between legs or quoting rates during the reset.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "currency", null);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "market", null);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "reccurrency", null);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "recmarket", null);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "amount", null);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "recamount", null);
    }


    /**
     * 根据业务日期和结算延迟天数计算生效日期
     * */
    protected void setStartDate(){
        // The start-date picker cannot go before bizdate. The start date is bizdate moved forward
        // by settledelay business days on the shared calendars. It is written with setValue, so
        // the startdate case re-derives the delay and the dates that depend on it. With an empty
        // bizdate, only the minimum is updated.
        Date bizDate = (Date)this.getModel().getValue("bizdate");
        DateEdit dateEdit = this.getView().getControl("startdate");
        dateEdit.setMinDate(bizDate);
        int settledelay = (int)this.getModel().getValue("settledelay");
        if(EmptyUtil.isNoEmpty(bizDate)){
            DynamicObjectCollection wc = CalendarHelper.get(this.getModel());
            this.getModel().setValue("startdate", TradeBusinessHelper.callSettleDelayDate(wc, bizDate, settledelay));
        }
    }

    /**
     * 根据业务日期和生效日期计算结算延迟天数
     * */
    protected void setSettleDelay(){
        // The reverse of setStartDate: the delay becomes the business-day count from bizdate to
        // startdate on the same calendars. Nothing is written unless both dates are filled.
        Date bizDate = (Date)this.getModel().getValue("bizdate");
        Date startDate = (Date)this.getModel().getValue("startdate");
        if(!EmptyUtil.isAnyoneEmpty(bizDate, startDate)){
            DynamicObjectCollection wc = CalendarHelper.get(this.getModel());
            this.getModel().setValue("settledelay", TradeBusinessHelper.callSettleDelayDay(wc, bizDate, startDate));
        }
    }

    /**
     * 期限变化时重新计算到期日
     * */
    protected void termChangeEvt(){
        // A badly formatted term is cleared silently and the end date is left unchanged. A valid
        // term, with a start date present, recomputes the end date, the adjusted end date and both
        // stub ranges.
        String term = (String)this.getModel().getValue("term");
        if(EmptyUtil.isNoEmpty(term)){
            if(!TermUtils.isRightFormat(this.getModel(), this.getView(), term)){
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "term", null);
                return;
            }
            Date startDate = (Date)this.getModel().getValue("startdate");
            if(EmptyUtil.isNoEmpty(startDate)){
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "enddate", TermUtils.getDateByBaseDate4ymd(term, startDate));
                this.setAdjustedEndDate();
                this.setControlStubDate(true);
                this.setControlStubDate(false);
            }
        }
    }

    /**
     * 期限不是付息周期的整数倍时 提示存在前端付息残段
     * */
    private void checkNeedStub(){
        // Either leg with a term that is not a whole multiple of its payment frequency raises a
        // single warning about a front payment stub.
        boolean isPayRsd = this.isRecresidual("payfrequency");
        boolean isRecRsd = this.isRecresidual("recpayfrequency");
        if(isPayRsd || isRecRsd){
            this.getView().showTipNotification(ResManager.loadKDString("该互换交易存在前端付息残段。", "RateSwapsEdit_0", "tmc-tm-formplugin", new Object[0]));
        }
    }

    /**
     * 利率类型改变时 执行的业务
     * @param key 利率类型字段标识
     * @param isPay boolean 是否是付息方
     * */
    protected void rateTypeChangeEvt(String key, boolean isPay){
        // key is the rate-type field itself. Only a floating rate re-runs the first fixing, while
        // the first confirm date is recalculated for every rate type.
        if(this.getModel().getValue(key).equals(RateTypeEnum.rate_float.getValue())) {
            this.calFirstFixedRate(isPay);
        }
        RateSwapHelper.calFirstComfirmDate(this.getModel(), this.getView(), isPay, true, true);
    }

    /**
     * 付款类型改变时 执行的业务
     * */
    protected void payTypeChangeEvt(String key){
        // Picks the leg's stub and frequency fields. Paying in stages enables the stub flag and
        // shows the payment frequency. Any other pay type sets the stub flag to false, which
        // through propertyChanged hides that leg's stub fields, disables it and hides the
        // frequency.
        String stub = "stub";
        String freq = "payfrequency";
        if(key.equals("recpaytype")){
            stub = "recstub";
            freq = "recpayfrequency";
        }

        boolean isPayStages = this.getModel().getValue(key).equals(RateSwapsPayTypeEnum.pay_stages.getValue());
        if(isPayStages) {
            this.isRecresidual(freq);
            this.getView().setEnable(true, new String[]{stub});
            this.getView().setVisible(true, new String[]{freq});
        }else {
            this.getModel().setValue(stub, false);
            this.getView().setEnable(false, new String[]{stub});
            this.getView().setVisible(false, new String[]{freq});
        }
    }

    /**
     * 付款日类型改变时 进行相应操作
     * */
    protected void payDateTypeChangeEvt(String key){
        // A forward payment-date type copies forward into the same leg's reset type through
        // setValue, which also runs that leg's reset-type case. Other payment-date types leave the
        // reset type unchanged.
        String resetType = "rateresettype";
        if(key.equals("recpaydatetype")){
            resetType = "recrateresettype";
        }
        boolean isForward = this.getModel().getValue(key).equals(ConfigPayTypeEnum.forward.getValue());
        if(isForward){
            this.getModel().setValue(resetType, ConfigPayTypeEnum.forward.getValue());
        }
    }

    /**
     * 采报频率改变时 进行相应操作
     * */
    protected void quotaFreqChangeEvt(String key){
        // The first confirm date is recalculated before the fixing, because calFirstFixedRate
        // reads the leg's first fixed date and quotation frequency.
        boolean isPay = key.equals("ratequotafreq");
        RateSwapHelper.calFirstComfirmDate(this.getModel(), this.getView(),isPay,true,true);
        this.calFirstFixedRate(isPay);
    }

    /**
     * 付息频率改变时 进行相应操作
     * */
    protected void freqChangeEvt(String frequencyField){
        // Shows the same front-stub warning as checkNeedStub, but checks only the leg whose
        // frequency changed.
        boolean isRecresidual = this.isRecresidual(frequencyField);
        if(isRecresidual){
            this.getView().showTipNotification(ResManager.loadKDString("该互换交易存在前端付息残段。", "RateSwapsEdit_0", "tmc-tm-formplugin", new Object[0]));
        }
    }

    /**
     * 付息/收息货币改变时 设置相关字段的值
     * isPay boolean 是否付息方
     * */
    protected void currencyChangeEvt(boolean isPay,Object changedCurrency){
        // In a rate swap both legs share one currency, so the other leg takes the same currency
        // and its market is cleared. Those writes use setValue and run the currency case once more
        // for the other leg.
        String swapType = (String) this.getModel().getValue("rateswaptype");
        // 互换类型为利率时
        if (SwapTypeEnum.rate.getValue().equals(swapType)) {
            if(isPay){
                this.getModel().setValue("reccurrency",changedCurrency);
                this.getModel().setValue("recmarket",null);
            }else{
                this.getModel().setValue("currency",changedCurrency);
                this.getModel().setValue("market",null);
            }
        }
        // 互换类型为外汇/货币时
        if (SwapTypeEnum.currency.getValue().equals(swapType)) {
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            DynamicObject recCurrency = (DynamicObject) this.getModel().getValue("reccurrency");

            // 结算币种和收息货币 不能相同
            if (!EmptyUtil.isAnyoneEmpty(currency, recCurrency) && currency.getLong("id") == recCurrency.getLong("id")) {
                if(isPay){
                    this.getModel().setValue("currency", null);
                }else{
                    this.getModel().setValue("reccurrency", null);
                }
            }
            //根据结算币种是否是基币来显示基币相关汇率
            boolean isShow = this.setControlBaseCurrencyRate();

            // 币种互换 当前汇率的计算
            if(this.getModel().getValue("pricerule") == null){
                this.getView().showTipNotification(ResManager.loadKDString("请选择定价规则，否则无法计算当前汇率。", "RateSwapsEdit_1", "tmc-tm-formplugin", new Object[0]));
            }else{
                this.calCurrentRate1();
                if(isShow) {
                    this.calCurrentRate2();
                    this.calCurrentRate3();
                }
            }
        }
        // A market belongs to one currency, so the changed leg's market is always cleared,
        // whatever the swap type.
        if(isPay){
            this.getModel().setValue("market",null);
        }else{
            this.getModel().setValue("recmarket",null);
        }
    }

    /**
     * 定价规则改变时 重设行情并计算当前汇率
     * */
    private void priceRuleChangeEvt(){
        // The markets are re-picked from the new rule before the rates are quoted. Only currency
        // swaps quote rates.
        String swapType = (String) this.getModel().getValue("rateswaptype");
        this.setMarketOnPriceRuleChanged();

        // 互换类型为外汇/货币时
        if (SwapTypeEnum.currency.getValue().equals(swapType)) {
            //根据结算币种是否是基币来显示基币相关汇率
            boolean isShow = this.setControlBaseCurrencyRate();

            // 币种互换 当前汇率的计算
            if(this.getModel().getValue("pricerule") == null){
                this.getView().showTipNotification(ResManager.loadKDString("请选择定价规则，否则无法计算当前汇率。", "RateSwapsEdit_1", "tmc-tm-formplugin", new Object[0]));
            }else{
                this.calCurrentRate1();
                if(isShow){
                    this.calCurrentRate2();
                    this.calCurrentRate3();
                }
            }
        }
    }

    /**
     * For each leg that has both a currency and a market, the current market stays if the rule's
     * market list holds it. Otherwise the leg gets the first listed market with the same currency,
     * or null if there is none. A leg with no market, or no currency, is set to null. For example,
     * with current M1 and markets [M2(USD), M1(USD)], M1 is kept. With [M2(USD), M3(EUR)], M2 is
     * chosen.
     */
    private void setMarketOnPriceRuleChanged(){
        DynamicObject priceRule = (DynamicObject) this.getModel().getValue("pricerule");
        if (priceRule == null) {
            return;
        }
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        DynamicObject payMarket = (DynamicObject) this.getModel().getValue("market");
        DynamicObject recMarket = (DynamicObject) this.getModel().getValue("recmarket");
        DynamicObject recCurrency = (DynamicObject) this.getModel().getValue("reccurrency");
        DynamicObject priceRuleDb = TmcDataServiceHelper.loadSingle(priceRule.get("id"), "md_pricerule",
                "id,markets");
        if(priceRuleDb != null){
            DynamicObjectCollection markets = priceRuleDb.getDynamicObjectCollection("markets");

            // 对应结算币种、收息货币，是否设置了行情版本
            boolean isSamePayMarket = false;
            boolean isSameRecMarket = false;
            Long newPayMarket = null;
            Long newRecMarket = null;

            for (DynamicObject market : markets){
                long marketId = market.getDynamicObject("fbasedataid").getLong("id");
                Long marketCurrency = market.getDynamicObject("fbasedataid").getDynamicObject("currency").getLong("id");

                // marketCurrency is a Long and the right side is a long, so == unboxes it and
                // compares values, not references.
                if (currency != null && marketCurrency == (currency.getLong("id")) && payMarket != null && !isSamePayMarket) {
                    if(marketId == payMarket.getLong("id")){
                        isSamePayMarket = true;
                    } else if(newPayMarket == null){
                        newPayMarket = marketId;
                    }
                }

                if(recCurrency != null && marketCurrency == recCurrency.getLong("id") && recMarket != null && !isSameRecMarket){
                    if(marketId == recMarket.getLong("id")){
                        isSameRecMarket = true;
                    } else if(newRecMarket == null){
                        newRecMarket = marketId;
                    }
                }
            }

            // The market is written and redrawn whenever its current market is not confirmed in
            // the rule, even when the new value is null.
            if (!isSamePayMarket) {
                this.getModel().setValue("market", newPayMarket);
                this.getView().updateView("market");
            }
            if (!isSameRecMarket) {
                this.getModel().setValue("recmarket", newRecMarket);
                this.getView().updateView("recmarket");
            }
        }
    }

    /**
     * 计算当前1汇率
     * */
    private void calCurrentRate1(){
        // currentrate1 asks the price rule's forex quote source for the pair "receive number/pay
        // number". If all three quote prices are empty, the old rate stays. When the quote's first
        // currency is the receive currency, the sell price is used directly. Otherwise the quote
        // is the other way round, and the rate is 1/buy rounded half-up to 10 decimals, for
        // example buy 7 gives 0.1428571429, or zero when no buy price exists.
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        DynamicObject recCurrency = (DynamicObject) this.getModel().getValue("reccurrency");
        DynamicObject priceRule = (DynamicObject) this.getModel().getValue("pricerule");

        if(!EmptyUtil.isAnyoneEmpty(currency, recCurrency, priceRule)){
            // 当前1汇率 - 收息货币/结算货币
            String pair = recCurrency.getString("number") + "/" + currency.getString("number");
            DynamicObject fqInfo = priceRule.getDynamicObject("forexquote");
            ForexQuoteInfo forexQuoteInfo = ForexHelper.queryFQAndSupportSecondDev(fqInfo.getLong("id"), pair,  null, null);
            if (EmptyUtil.isEmpty(forexQuoteInfo.getBuyPrice()) && EmptyUtil.isEmpty(forexQuoteInfo.getSellPrice()) && EmptyUtil.isEmpty(forexQuoteInfo.getMiddleprice())){ return; }
            if(EmptyUtil.isNoEmpty(forexQuoteInfo)){
                //如果收息货币是币种对的前一币种给卖价，否则取买价倒数
                String firstCurrencyNumber = forexQuoteInfo.getFxquote().split("/")[0];
                if (recCurrency.getString("number").equals(firstCurrencyNumber)) {
                    this.getModel().setValue("currentrate1", forexQuoteInfo.getSellPrice());
                }else{
                    this.getModel().setValue("currentrate1", EmptyUtil.isEmpty(forexQuoteInfo.getBuyPrice()) ? BigDecimal.ZERO : BigDecimal.ONE.divide(forexQuoteInfo.getBuyPrice(), 10, BigDecimal.ROUND_HALF_UP));
                }
            }
        }
    }

    /**
     * 计算基币汇率
     * */
    private void calCurrentRate2(){
        // The same quoting rule as calCurrentRate1, for the pair "receive currency/base currency".
        // The base currency comes from the organisation's accounting info, and its number is
        // loaded from bd_currency through the cache.
        DynamicObject recCurrency = (DynamicObject) this.getModel().getValue("reccurrency");
        //取组织的本位币
        Long orgId = (Long) ((DynamicObject)this.getModel().getValue("org")).getPkValue();
        Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo(orgId);
        DynamicObject baseCurrency = BusinessDataServiceHelper.loadSingleFromCache(result.get("baseCurrencyID"), "bd_currency","number");
        DynamicObject priceRule = (DynamicObject) this.getModel().getValue("pricerule");

        if(!EmptyUtil.isAnyoneEmpty(baseCurrency, recCurrency, priceRule)){
            //币种对 - 收息货币/基币
            String pair = recCurrency.getString("number") + "/" + baseCurrency.getString("number");
            DynamicObject fqInfo = priceRule.getDynamicObject("forexquote");
            ForexQuoteInfo forexQuoteInfo = ForexHelper.queryFQAndSupportSecondDev(fqInfo.getLong("id"), pair,  null, null);
            if (EmptyUtil.isEmpty(forexQuoteInfo.getBuyPrice()) && EmptyUtil.isEmpty(forexQuoteInfo.getSellPrice()) && EmptyUtil.isEmpty(forexQuoteInfo.getMiddleprice())){ return; }
            if(EmptyUtil.isNoEmpty(forexQuoteInfo)){
                //如果收息货币是币种对的前一币种给卖价，否则取买价倒数
                String firstCurrencyNumber = forexQuoteInfo.getFxquote().split("/")[0];
                if (recCurrency.getString("number").equals(firstCurrencyNumber)) {
                    this.getModel().setValue("currentrate2", forexQuoteInfo.getSellPrice());
                }else{
                    this.getModel().setValue("currentrate2", EmptyUtil.isEmpty(forexQuoteInfo.getBuyPrice()) ? BigDecimal.ZERO : BigDecimal.ONE.divide(forexQuoteInfo.getBuyPrice(), 10,BigDecimal.ROUND_HALF_UP));
                }
            }
        }
    }

    /**
     * 计算当前3汇率
     * */
    private void calCurrentRate3(){
        // currentrate3 quotes "pay currency/base currency". The sell price is used when the
        // quote's first currency is the base currency, and otherwise 1/buy, rounded half-up to 10
        // decimals, or zero without a buy price.
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        //取组织的本位币
        Long orgId = (Long) ((DynamicObject)this.getModel().getValue("org")).getPkValue();
        Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo(orgId);
        DynamicObject baseCurrency = BusinessDataServiceHelper.loadSingleFromCache(result.get("baseCurrencyID"), "bd_currency","number");
        DynamicObject priceRule = (DynamicObject) this.getModel().getValue("pricerule");

        if(!EmptyUtil.isAnyoneEmpty(baseCurrency, currency, priceRule)){
            // 币种对 - 结算货币/基币
            String pair = currency.getString("number") + "/" + baseCurrency.getString("number");
            DynamicObject fqInfo = priceRule.getDynamicObject("forexquote");
            ForexQuoteInfo forexQuoteInfo = ForexHelper.queryFQAndSupportSecondDev(fqInfo.getLong("id"), pair,  null, null);
            if (EmptyUtil.isEmpty(forexQuoteInfo.getBuyPrice()) && EmptyUtil.isEmpty(forexQuoteInfo.getSellPrice()) && EmptyUtil.isEmpty(forexQuoteInfo.getMiddleprice())){ return; }
            if(EmptyUtil.isNoEmpty(forexQuoteInfo)){
                //如果基币是币种对的前一币种给卖价，否则取买价倒数
                String firstCurrencyNumber = forexQuoteInfo.getFxquote().split("/")[0];
                if (baseCurrency.getString("number").equals(firstCurrencyNumber)) {
                    this.getModel().setValue("currentrate3", forexQuoteInfo.getSellPrice());
                }else{
                    this.getModel().setValue("currentrate3", EmptyUtil.isEmpty(forexQuoteInfo.getBuyPrice()) ? BigDecimal.ZERO : BigDecimal.ONE.divide(forexQuoteInfo.getBuyPrice(), 10,BigDecimal.ROUND_HALF_UP));
                }
            }
        }
    }

    /**
     * 工作日历（工作日历、收付款工作日历）改变时，调整到期日也要跟着变
     * */
    protected void workCalendarChangeEvt(Object oldValue){
        // Recomputes only the adjusted end date. The old value passed in is not read.
        this.setAdjustedEndDate();
    }

    /**
     * 付息金额改变时
     * */
    protected void amountChangeEvt(){
        // In a rate swap the receive amount mirrors the pay amount without firing its handler. In
        // a currency swap the initial exchange equals the amount, and the initexamount case keeps
        // it non-negative, while the final exchange is its negation. For example, 1000 gives 1000
        // and -1000. bizrestamt always follows the pay amount, and the nominal rate is recomputed
        // last.
        BigDecimal amt = (BigDecimal) this.getModel().getValue("amount");
        if(this.isRate()){
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(), "recamount", amt);
        }else {
            this.getModel().setValue("initexamount", amt);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(), "endexamount", amt.negate());
        }
        this.getModel().setValue("bizrestamt",amt);
        this.calExchangeRate();
    }

    /**
     * 收息金额改变时
     * */
    protected void recAmountChangeEvt(){
        // In a rate swap the pay amount mirrors this amount silently, so amountChangeEvt does not
        // run and bizrestamt is not updated. In a currency swap the receive initial exchange is
        // the negated amount, kept non-positive by its case, and the final exchange is the amount
        // itself.
        BigDecimal amt = (BigDecimal) this.getModel().getValue("recamount");
        if(this.isRate()){
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(), "amount", amt);
        }else {
            this.getModel().setValue("recinitexamount", amt.negate());
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(), "recendexamount", amt);
        }
        this.calExchangeRate();
    }

    /**
     * 设置存根期间前端、后端付款日的可选日期范围
     * isPay boolean 是否是付息方
     **/
     protected void setControlStubDate(boolean isPay){
         // Limits both stub pay-date pickers of a leg to lie strictly between that leg's value
         // date V and the shared end date E, that is, from V+1 day to E-1 day. A missing bound
         // leaves the picker's earlier limit unchanged.
         DateEdit firstDate = isPay ? this.getView().getControl("firstpaycopdate") : this.getView().getControl("recfirstpaycopdate");
         DateEdit penuDate = isPay ? this.getView().getControl("penupaycopdate") : this.getView().getControl("recpenupaycopdate");
         Date valueDate = isPay ? (Date)this.getModel().getValue("valuedate") :  (Date)this.getModel().getValue("recvaluedate");
         Date endDate = (Date)this.getModel().getValue("enddate");
         // 存根期间付款日 最小日期为起息日后一天
         if(EmptyUtil.isNoEmpty(valueDate)) {
             firstDate.setMinDate(TcDateUtils.getNextDay(valueDate, 1));
             penuDate.setMinDate(TcDateUtils.getNextDay(valueDate, 1));
        }
         // 存根期间付款日 最大日期为到期日前一天
         if(EmptyUtil.isNoEmpty(endDate)){
             firstDate.setMaxDate(TcDateUtils.getLastDay(endDate, 1));
             penuDate.setMaxDate(TcDateUtils.getLastDay(endDate, 1));
         }
    }

    /**
     * 动态设置 初始参考日不能超过起息日
     **/
    protected void setControlBeforeInitDate(boolean isPay){
        // The initial reference date of a leg cannot be later than that leg's value date. An empty
        // value date is passed through as the maximum.
        DateEdit edit = isPay ? this.getView().getControl("beforeinitdate") : this.getView().getControl("recbeforeinitdate");
        Date valueDate = isPay ? (Date)this.getModel().getValue("valuedate") :  (Date)this.getModel().getValue("recvaluedate");
        edit.setMaxDate(valueDate);
    }

}
