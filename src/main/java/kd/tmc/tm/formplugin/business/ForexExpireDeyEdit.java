/*
 * Fills in and constrains an overdue-delivery bill raised against a forex spot, forward or swap
 * trade. When data is bound, the source entity type picks which default and control routines run,
 * and defaults are applied only to a new bill. Later edits are routed in propertyChanged by the
 * trade bill's product type. Rate and amount edits recompute plamt, plamt or base-rate edits
 * recompute baseplamt, a bizdate edit refreshes the rate and the date limits, and a new business
 * record re-runs defaults and controls. Delivery-date lower bounds always go through
 * maxWithOpDate, so they depend on bizdate already holding its final value.
 */
package kd.tmc.tm.formplugin.business;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.helper.BusinessBillHelper;
import kd.tmc.tm.common.helper.ForexHelper;
import kd.tmc.tm.common.helper.PlHelper;

/**
 * The spot, forward and swap paths share the same form fields, and each path reads the source
 * trade through the tradebill field.
 */
public class ForexExpireDeyEdit extends BizBillEdit {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The three checks are independent ifs, not else-ifs. Any other source type gets only the
        // behaviour of the superclass.
        String srcEntityType = getSrcEntityType();
        // Only the spot path calls controlPl_Forex, which decides between hiding the confirm flag
        // and hiding the whole P&L panel.
        if("tm_forex".equals(srcEntityType)){
            initDefault_Forex();
            initControl_Forex();
            controlPl_Forex();
        }
        if ("tm_forex_forward".equals(srcEntityType)) {
            initDefault_ForexFwd();
            initControl_ForexFwd();
        }
        if ("tm_forex_swaps".equals(srcEntityType)) {
            initDefault_ForexSwap();
            initControl_ForexSwap();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        // tradebill and its protecttype are dereferenced before the switch, so every property
        // change on this form needs both to be set.
        DynamicObject tradebill = (DynamicObject)getModel().getValue("tradebill");
        DynamicObject protectType = tradebill.getDynamicObject("protecttype");
        String operate = (String)getModel().getValue("operate");
        switch (propName) {
            case "exrate_src":
            case "execexrate":
            case "bizamt1":
                // A spot trade matches neither check, so rate or amount edits never recompute
                // plamt for spot bills. Swaps reuse the forward P&L routine only when PlHelper
                // says this swap overdue delivery needs P&L.
                if (ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id"))) {
                    setPlAmt_ForexFwd();
                }
                if (ProductTypeEnum.FOREXSWAPS.getId().equals(protectType.getString("id")) && PlHelper.isNeedPl_ForexSwapExpireDey(tradebill.getLong("id"), operate)) {
                    setPlAmt_ForexFwd();
                }
                break;
            case "plamt":
            case "baseexrate":
                // Reached both from user edits and from setPlAmt_ForexFwd writing plamt, which
                // uses plain setValue rather than setValWithoutPropChgEvt.
                getModel().setValue("baseplamt", calBaseAmt_PL());
                break;
            case "bizdate":
                Date bizDate = (Date) this.getModel().getValue("bizdate");
                Date deliveryDate = (Date)this.getModel().getValue("deliverydate");
                if (ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id"))) {
                    if (ForexHelper.isAutoSetExchangeRate()) {
                        BigDecimal exRate = BusinessBillHelper.getExRate(tradebill, bizDate, null, false);
                        getModel().setValue("execexrate", exRate);
                    }
                    // A delivery date earlier than the new bizdate is cleared. For example,
                    // bizdate 15 Mar with deliverydate 12 Mar empties deliverydate, while 15 Mar
                    // with 15 Mar is kept.
                    if (bizDate != null && deliveryDate != null && bizDate.compareTo(deliveryDate) > 0) {
                        getModel().setValue("deliverydate",null);
                    }
                    // Must run after bizdate changes because the delivery-date minimum comes from
                    // maxWithOpDate, which reads the current bizdate.
                    setControl_BizDate_ForexFwd();

                }
                if (ProductTypeEnum.FOREXSWAPS.getId().equals(protectType.getString("id")) && PlHelper.isNeedPl_ForexSwapExpireDey(tradebill.getLong("id"), operate)) {
                    if (ForexHelper.isAutoSetExchangeRate()) {
                        // The last argument tells getExRate whether the bill is on the swap far
                        // leg. The forward branch always passes false.
                        BigDecimal exRate = BusinessBillHelper.getExRate(tradebill, bizDate, null, BusinessBillHelper.isSwapFar(operate));
                        getModel().setValue("execexrate", exRate);
                    }
                }
                break;
            case "bizrecordid":
                // 业务记录变更后重置默认值及控制
                if (ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id"))) {
                    // Re-running the defaults overwrites bizdate, deliverydate and the rate for
                    // the newly chosen record, and the controls then re-derive the date limits
                    // from it.
                    setDefault_ForexFwd();
                    initControl_ForexFwd();
                }
                if (ProductTypeEnum.FOREXSPOT.getId().equals(protectType.getString("id"))) {
                    setDefault_Forex();
                    initControl_Forex();
                }
                if (ProductTypeEnum.FOREXSWAPS.getId().equals(protectType.getString("id"))) {
                    setDefault_ForexSwap();
                    initControl_ForexSwap();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 结算汇率，即期汇率，结算数量，计算损益
     */
    private void setPlAmt_ForexFwd() {
        BigDecimal execExrate = (BigDecimal)getModel().getValue("execexrate");
        BigDecimal spotExrate = (BigDecimal) getModel().getValue("exrate_src");
        // The sign of plAmt is taken as returned by calPlAmtWithPlCurrency, and only the swap far
        // leg changes it.
        BigDecimal plAmt = calPlAmtWithPlCurrency(execExrate, spotExrate);
        String operate = (String) getModel().getValue("operate");
        if (BusinessBillHelper.isSwapFar(operate)) {
            plAmt = plAmt.negate();//掉期远端交易，则损益取反
        }
        getModel().setValue("plamt", plAmt);
    }

    /*******************远期逾期交割*********************/
    /**
     * 设置初始化值
     */
    private void initDefault_ForexFwd() {
        // Defaults are written only when the form is opened as a new bill. An opened existing bill
        // keeps its stored values.
        if(OperationStatus.ADDNEW.getValue() == getView().getFormShowParameter().getStatus().getValue()) {
            setDefault_ForexFwd();
        }
    }

    /**
     * 远期 逾期交割默认值设置
     */
    private void setDefault_ForexFwd(){
        DynamicObject tradebill = (DynamicObject)getModel().getValue("tradebill");
        Date curDate = TcDateUtils.getCurrentDate();
        Date endDateSrc = (Date) getModel().getValue("enddate_src");
        // A non-empty enddate_src marks a trade with a delivery window rather than a single
        // delivery date.
        boolean isDateRange = !EmptyUtil.isEmpty(endDateSrc);

        if(isDateRange){
            //起止日期范围交易如果落在业务日期内，优先将当前日作为逾期日期
            if (isBetween(curDate, (Date)getModel().getValue("bizdate_src"), endDateSrc,false)) {
                // Written without property-change events, so the bizdate case in propertyChanged
                // does not fire here. The single-date branch below uses setValue, which goes
                // through the model normally.
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "bizdate", curDate);
            } else {
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "bizdate", null);//忽略业务规则，直接清空错误的
            }
            // In a window trade, the user must pick the delivery date. With a single date it
            // defaults to date_src.
            getModel().setValue("deliverydate", null);//交割日期设置为空

        }else{
            //默认当前交易日期
            Date maxDate = (Date)getModel().getValue("date_src");
            //如果当前日期在起息日和交割日期以内
            if (isBetween(curDate, (Date)getModel().getValue("bizdate_src"), maxDate,false)) {
                getModel().setValue("bizdate", curDate);
            } else {
                getModel().setValue("bizdate", null);//忽略业务规则，直接清空错误的
            }
            getModel().setValue("deliverydate", maxDate);//明确日期单点
        }
        Date bizdate = (Date)getModel().getValue("bizdate");
        // bizdate may be null here when today falls outside the allowed range, and it is passed on
        // to getExRate as is.
        BigDecimal exRate =  BusinessBillHelper.getExRate(tradebill,bizdate,null, false);
        getModel().setValue("execexrate", exRate);
        // Non-deliverable forwards book P&L in the settlement currency, and all other delivery
        // ways use the sell currency.
        if(DeliveryWayEnum.non_deliverable.getValue().equals(tradebill.get("deliveryway"))){
            getModel().setValue("plcurrency",  tradebill.get("settlecurrency"));
        }else{
            getModel().setValue("plcurrency",  tradebill.get("sellcurrency"));
        }
        // Runs after execexrate and plcurrency are set, because the P&L calculation reads both.
        setPlAmt_ForexFwd();

        setBaseInfo_PL(tradebill);
    }

    private void initControl_ForexFwd(){
        // Date limits are set before initControl_PL runs, and plsettledate is hidden for forwards.
        setControl_BizDate_ForexFwd();
        //隐藏实际交割日
        getView().setVisible(false, new String[] { "plsettledate" });
        initControl_PL();
    }
    /**
     * 会计日期
     */
    private void setControl_BizDate_ForexFwd() {
        DateEdit bizDateEdit = getView().getControl("bizdate");
        DateEdit deliveryDateEdit = getView().getControl("deliverydate");
        Date bizdate = (Date)getModel().getValue("bizdate_src");

        // The two branches give the same delivery-date minimum, the later of date_src and bizdate,
        // and differ only in the bizdate maximum. A window trade allows bizdate up to enddate_src,
        // while a single-date trade allows it only up to date_src.
        if(EmptyUtil.isNoEmpty(getModel().getValue("enddate_src"))){//区间
            Date minDate = (Date)getModel().getValue("date_src");
            Date maxDate = (Date)getModel().getValue("enddate_src");
            //会计日期控制
            bizDateEdit.setMinDate(bizdate);
            bizDateEdit.setMaxDate(maxDate);
            //逾期交割日期控制
            deliveryDateEdit.setMinDate(maxWithOpDate(minDate));
        }else{
            Date maxDate = (Date)getModel().getValue("date_src");

            //会计日期控制
            bizDateEdit.setMinDate(bizdate);
            bizDateEdit.setMaxDate(maxDate);
            //逾期交割日期控制
            deliveryDateEdit.setMinDate(maxWithOpDate(maxDate));
        }
    }
    /**
     * 即期逾期初始化控制
     */
    private void initControl_Forex() {
        // 会计日期控制
        DynamicObject tradebill = (DynamicObject)getModel().getValue("tradebill");
        Date bizdate = (Date)getModel().getValue("bizdate_src");
        Date settledate = tradebill.getDate("settledate");
        DateEdit bizdateEdit = this.getView().getControl("bizdate");
        bizdateEdit.setMinDate(bizdate);
        // For spot trades the trade bill's settledate bounds bizdate from above and, through
        // maxWithOpDate, bounds deliverydate from below.
        bizdateEdit.setMaxDate(settledate);

        //逾期交割日期控制
        DateEdit deyEdit = this.getView().getControl("deliverydate");
        deyEdit.setMinDate(maxWithOpDate(settledate));
    }

    private  void controlPl_Forex(){
        DynamicObject tradebill = (DynamicObject)getModel().getValue("tradebill");
        Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo(tradebill.getDynamicObject("org").getLong("id"));
        // basecurrencyId is a Long compared with primitive longs, so the comparisons below unbox
        // it.
        Long basecurrencyId = result.get("baseCurrencyID");
        DynamicObject buyCurrency = tradebill.getDynamicObject("currency");
        DynamicObject sellCurrency = tradebill.getDynamicObject("sellcurrency");
        long buyCurrencyId = buyCurrency.getLong("id");
        long sellCurrencyId = sellCurrency.getLong("id");
        // For example, with base currency id 1, buy id 2 and sell id 1, the sell side matches, so
        // fp_pnl is hidden. If neither side matched, only isplconfirm would be hidden.
        if (basecurrencyId != buyCurrencyId && basecurrencyId != sellCurrencyId) {
            // 隐藏损益确认
            getView().setVisible(Boolean.FALSE, new String[] { "isplconfirm" });
        } else {
            // 损益无意义 隐藏
            getView().setVisible(Boolean.FALSE, new String[] { "fp_pnl" });
        }

    }

    private void initDefault_Forex() {
        if(OperationStatus.ADDNEW.getValue() == getView().getFormShowParameter().getStatus().getValue()) {
            setDefault_Forex();
        }
    }

    private void setDefault_Forex() {
        DynamicObject tradebill = (DynamicObject)getModel().getValue("tradebill");
        //即期交易的交割日期固定为结算日期
        Date settledate = tradebill.getDate("settledate");
        Date curDate = TcDateUtils.getCurrentDate();
        // 会计日期默认设置
        if (isBetween(curDate, (Date)getModel().getValue("bizdate_src"), settledate,false)) {
            getModel().setValue("bizdate", curDate);
        } else {
            getModel().setValue("bizdate", null);//忽略业务规则，直接清空错误的
        }
        // Spot defaults always use the trade's settledate as the delivery date, so no user choice
        // is left for it.
        getModel().setValue("deliverydate", tradebill.getDate("settledate"));
        //损益默认设置
        Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo(tradebill.getDynamicObject("org").getLong("id"));
        Long basecurrencyId = result.get("baseCurrencyID");
        DynamicObject buyCurrency = tradebill.getDynamicObject("currency");
        DynamicObject sellCurrency = tradebill.getDynamicObject("sellcurrency");
        long buyCurrencyId = buyCurrency.getLong("id");
        long sellCurrencyId = sellCurrency.getLong("id");
        // Same test as controlPl_Forex, repeated so that a business-record change also hides the
        // P&L panel when either currency is the base currency.
        if (basecurrencyId == buyCurrencyId || basecurrencyId == sellCurrencyId) {
            // 损益无意义 隐藏
            getView().setVisible(Boolean.FALSE, new String[] { "fp_pnl" });
        }
        setBaseInfo_PL(tradebill);
    }

    /**===========================掉期************************/
    private void initDefault_ForexSwap() {
        if(OperationStatus.ADDNEW.getValue() == getView().getFormShowParameter().getStatus().getValue()) {
            setDefault_ForexSwap();
        }
    }
    /**
     * 掉期逾期交割日期控制，当前日期，取 原掉期单的远端逾期交割日
     */
    private void setDefault_ForexSwap(){

        DynamicObject tradebill = (DynamicObject)getModel().getValue("tradebill");
        // date_src serves as both the bizdate upper bound and the default delivery date for swaps.
        Date deliveryDate = (Date)getModel().getValue("date_src") ;
        Date curDate = TcDateUtils.getCurrentDate();

        //如果当前日期在起息日和交割日期以内
        if (isBetween(curDate, (Date)getModel().getValue("bizdate_src"), deliveryDate, false)) {
            getModel().setValue("bizdate", curDate);
        } else {
            getModel().setValue("bizdate", null);//忽略业务规则，直接清空错误的
        }
        //取原交易单的结算日期，或者经过逾期交割的结算日期
        getModel().setValue("deliverydate", deliveryDate);

        //设置默认汇率 掉期闭合产生损益
        Date bizdate = (Date)getModel().getValue("bizdate");
        String operate = (String) getModel().getValue("operate");

        // When no P&L is needed, execexrate, plcurrency and plamt are left untouched. When it is
        // needed, the rate is refreshed only if automatic rate fetching is enabled.
        if (PlHelper.isNeedPl_ForexSwapExpireDey(tradebill.getLong("id"), operate)) {
            //如果启用了根据业务日期自动取行情规则，则取汇率
            if (ForexHelper.isAutoSetExchangeRate()) {
                BigDecimal exRate = BusinessBillHelper.getExRate(tradebill, bizdate, null, BusinessBillHelper.isSwapFar(operate));
                getModel().setValue("execexrate", exRate);
            }
            // Unlike forwards, swaps always take plcurrency from the sell currency, whatever the
            // delivery way.
            getModel().setValue("plcurrency",  tradebill.get("sellcurrency"));
            setPlAmt_ForexFwd();
        }

        setBaseInfo_PL(tradebill);

    }

    /**
     * 掉期逾期交割界面控制
     */
    private void initControl_ForexSwap(){
        setControl_BizDate_ForexSwap();
        //逾期交割的最小值
        Date adjSettleDate = (Date)getModel().getValue("date_src") ;
        DateEdit  deyDateEdit = getView().getControl("deliverydate");
        // The delivery-date minimum is the later of date_src and the current bizdate.
        deyDateEdit.setMinDate(maxWithOpDate(adjSettleDate));
        //隐藏实际交割日
        getView().setVisible(false, new String[] { "plsettledate" });

        //根据设置界面的设置判断是否需要损益计算，然后判断是否需要显示 是否损益确认，或者损益字段和凭证

        DynamicObject tradebill = (DynamicObject)getModel().getValue("tradebill");
        String op = (String) getModel().getValue("operate");
        Boolean isNeedPl = PlHelper.isNeedPl_ForexSwapExpireDey(tradebill.getLong("id"), op);
        // If P&L is needed, both P&L panels are shown and initControl_PL runs. Otherwise either
        // isplconfirm and fieldsetpanelap2 are hidden, when a basecurrency is set and
        // isShowVoucherPlPanel agrees, or the whole fp_pnl panel is hidden.
        if (isNeedPl) {
            //需要计算损益，那么损益面板显示
            getView().setVisible(Boolean.TRUE, new String[] { "fieldsetpanelap", "fieldsetpanelap2" });
        } else {
            //不需要计算损益 如果启用了凭证，那么凭证面板显示
            DynamicObject localCurrency = (DynamicObject) getModel().getValue("basecurrency");
            if (localCurrency != null && isShowVoucherPlPanel(tradebill, localCurrency.getLong("id"))) {
                getView().setVisible(Boolean.FALSE, new String[] { "isplconfirm", "fieldsetpanelap2" });
            } else {
                getView().setVisible(Boolean.FALSE, new String[] { "fp_pnl" });
            }
        }
        if (isNeedPl) {
            initControl_PL();
        }
    }

    private void setControl_BizDate_ForexSwap(){
        Date deliveryDate = (Date)getModel().getValue("date_src") ;
        Date bizDate = (Date)getModel().getValue("bizdate_src") ;
        DateEdit dateEdit = getView().getControl("bizdate");
        // The swap bizdate is limited to the range from bizdate_src to date_src.
        dateEdit.setMinDate(bizDate);
        dateEdit.setMaxDate(deliveryDate);
    }

    /**
     * 获取给定日期与会计日期中的较大值
     * @param date
     */
    private Date maxWithOpDate (Date date) {
        // Reads the live bizdate field, so callers get a bound that tracks the current bizdate.
        Date opDate = (Date)getModel().getValue("bizdate");//页面字段值
        if (opDate == null) {
            return date;
        } else {
            // Ties return date. For example, date 10 Mar with bizdate 12 Mar gives 12 Mar, and 10
            // Mar with 10 Mar gives 10 Mar.
            return date.compareTo(opDate) >= 0 ? date : opDate;
        }
    }

}
