/*
 * Drives the edit form for extending (deferring) a forex forward or forex swap deal.
 * beforeBindData picks the forward or swap branch from the source entity type: new bills get
 * default values first, then date limits, captions and combo items are set on the controls. After
 * that, propertyChanged keeps the dependent fields in step, such as rates, pips, profit and loss,
 * P&L currency and the expiry and delivery dates, whenever one of them changes. Every handler
 * reads and writes the shared form model. Values written through model.setValue fire
 * propertyChanged again, while TmcViewInputHelper.setValWithoutPropChgEvt is used where such a
 * chain is not wanted.
 */
package kd.tmc.tm.formplugin.business;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.enums.ExRateCalMethodEnum;
import kd.tmc.tm.common.helper.BusinessBillHelper;
import kd.tmc.tm.common.helper.CalendarHelper;
import kd.tmc.tm.common.helper.ForexHelper;

/**
 * <p> 远期外汇/外汇掉期展期编辑页面
 */
public class ForexFwdDeferEdit extends BizBillEdit {

    @Override
    public void beforeBindData(EventObject e) {
        // The parent binding runs first, so the source fields read below (bizdate_src, date_src,
        // exrate_src) already hold values when the defaults and limits are computed.
        super.beforeBindData(e);
        String srcEntityType = getSrcEntityType();
        // Forward and swap each have their own default and control routines, and defaults always
        // come before controls because the control limits read bizdate. A source type other than
        // these two gets neither.
        if ("tm_forex_forward".equals(srcEntityType)) {
            initDefault_ForexFwd();
            initControl_ForexFwd();
        }
        if ("tm_forex_swaps".equals(srcEntityType)) {
            initDefault_ForexSwap();
            initControl_ForexSwap();
        }
    }

    /**
     * 默认值设置
     */
    private void initDefault_ForexSwap() {
        // Defaults are applied only when the form opens as a new bill, so bills being edited or
        // viewed keep their stored values.
        if (OperationStatus.ADDNEW.getValue() == this.getView().getFormShowParameter()
                .getStatus().getValue()) {
            setDefault_ForexSwap();
        }
    }

    private void setDefault_ForexSwap() {
        // The calc method is written before anything else without firing an event. Every later
        // step reads exratecalmtd, and firing its handler here would rerun the whole rate chain
        // during binding.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                "exratecalmtd", ExRateCalMethodEnum.SrcPlusSwapPips.getValue());
        DynamicObject tradebill = (DynamicObject)this.getModel().getValue("tradebill");
        Date curDate = TcDateUtils.getCurrentDate();
        Date date_src = (Date)this.getModel().getValue("date_src");
        // The operation date defaults to today only when today lies between the source operation
        // date and the source maturity; otherwise it is left empty for the user to fill in.
        if (isBetween(curDate, (Date)this.getModel().getValue("bizdate_src"), date_src, false)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "bizdate", curDate);
        } else {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "bizdate", null);
        }
        // spotrate_dey starts from the source rate when automatic rates are on, and from zero when
        // they are off. Because this uses setValue, it also runs the spotrate_dey handler, which
        // recomputes P&L and pips.
        this.getModel().setValue("spotrate_dey", ForexHelper.isAutoSetExchangeRate() ? this.getModel().getValue("exrate_src") : BigDecimal.ZERO);
        this.setAmt_PL();
        this.setBaseInfo_PL(tradebill);
    }

    /**
     * 控制设置
     */
    private void initControl_ForexSwap() {
        this.setControl_BizDate_ForexSwap();
        this.setControl_ExpiredDate_ForexSwap();
        this.setControl_SettleDate_ForexSwap();
        // The date-range switch is hidden for swaps, so swaps always use the single expireddate
        // field rather than the range fields.
        this.getView().setVisible(false, new String[]{"isdaterange"});
        this.setExecExRateTitle();

        // The calc-method dropdown is limited to these two methods, which are the only values the
        // rate and pips code below handles.
        TmcViewInputHelper.resetComboItems(Arrays.asList(
                ExRateCalMethodEnum.SrcPlusSwapPips.getValue(),
                ExRateCalMethodEnum.RatePlusFwdPips.getValue()),
                "exratecalmtd", this.getView());
        initControl_PL();
    }

    /**
     * 设置操作日期范围
     */
    private void setControl_BizDate_ForexSwap() {
        DateEdit dateEdit = this.getView().getControl("bizdate");
        Date bizdate = (Date)this.getModel().getValue("bizdate_src");
        Date srcdate = (Date)this.getModel().getValue("date_src");
        // For a swap the operation date must lie between the source operation date and the source
        // maturity date_src.
        dateEdit.setMinDate(bizdate);
        dateEdit.setMaxDate(srcdate);
    }

    /**
     * 设置到期日期范围
     * 到期日期>=原到期日+1
     */
    private void setControl_ExpiredDate_ForexSwap() {
        Date deydate = (Date)this.getModel().getValue("date_src");
        // The earliest allowed new maturity is one day after the original maturity. Unlike the
        // forward version, this limit ignores the operation date.
        Date mindate = TcDateUtils.getNextDay(deydate, 1);

        DateEdit dateEdit = this.getView().getControl("expireddate");
        dateEdit.setMinDate(mindate);
    }

    /**
     * 设置交割（平仓）范围
     */
    private void setControl_SettleDate_ForexFwd() {
        Date opdate = (Date)this.getModel().getValue("bizdate");
        // For a forward, the latest settle date is the source end date when one exists, and the
        // source maturity otherwise. The earliest settle date is the current operation date.
        Date deydate = this.getModel().getValue("enddate_src") != null ?
                (Date)this.getModel().getValue("enddate_src") : (Date)this.getModel().getValue("date_src");
        DateEdit settleDateEdit = this.getView().getControl("plsettledate");
        settleDateEdit.setMinDate(opdate);
        settleDateEdit.setMaxDate(deydate);
    }

    /**
     * 设置平仓日期范围
     */
    private void setControl_SettleDate_ForexSwap() {
        // For a swap, the settle-date window runs from the operation date to the source maturity.
        // When bizdate is empty, the minimum is set to null.
        Date opdate = (Date)this.getModel().getValue("bizdate");
        Date deydate = (Date)this.getModel().getValue("date_src");
        DateEdit settleDateEdit = this.getView().getControl("plsettledate");
        settleDateEdit.setMinDate(opdate);
        settleDateEdit.setMaxDate(deydate);
    }

    /**
     * 设置行权汇率标题
     */
    private void setExecExRateTitle() {
        String exrateCalMtd = (String)this.getModel().getValue("exratecalmtd");
        DecimalEdit exrateEdit = this.getView().getControl("execexrate");
        //参考展期汇率
        if (ExRateCalMethodEnum.SrcPlusSwapPips.getValue().equals(exrateCalMtd)) {
            exrateEdit.setCaption(new LocaleString(ResManager.loadKDString("参考展期汇率", "ForexFwdDeferEdit_1", "tmc-tm-formplugin", new Object[0])));
        }
        //平仓远期汇率
        if (ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(exrateCalMtd)) {
            exrateEdit.setCaption(new LocaleString(ResManager.loadKDString("平仓远期汇率", "FlatFwdExrate", "tmc-tm-formplugin", new Object[0])));
            this.getView().setVisible(true, new String[]{"fp_pnl"});
        } else {
            // Outside RatePlusFwdPips the closing P&L does not apply, so its panel is hidden and
            // its values are cleared. These use setValue, so clearing plamt or baseexrate also
            // reruns the baseplamt calculation in propertyChanged.
            this.getView().setVisible(false, new String[]{"fp_pnl"});
            this.getModel().setValue("plsettledate", null);
            this.getModel().setValue("plamt", null);
            this.getModel().setValue("baseplamt", null);
            this.getModel().setValue("baseexrate", null);
        }
    }

    /**
     * Same sequence as the swap version, except that the date-range switch stays visible and the
     * settle-date maximum can come from enddate_src.
     */
    private void initControl_ForexFwd() {
        this.setControl_BizDate_ForexFwd();
        this.setControl_ExpiredDate_ForexFwd();
        this.setControl_SettleDate_ForexFwd();
        this.setExecExRateTitle();
        TmcViewInputHelper.resetComboItems(Arrays.asList(
                ExRateCalMethodEnum.SrcPlusSwapPips.getValue(),
                ExRateCalMethodEnum.RatePlusFwdPips.getValue()),
                "exratecalmtd", this.getView());
        initControl_PL();
    }

    private void setControl_BizDate_ForexFwd() {
        //操作日期最大为原远期外汇的到期日
        Date deydate = getDeyDateSrc_ForexFwd();
        DateEdit bizdateEdit = this.getView().getControl("bizdate");
        bizdateEdit.setMinDate((Date)this.getModel().getValue("bizdate_src"));
        bizdateEdit.setMaxDate(deydate);
    }

    /**
     * 初始化界面
     */
    private void initDefault_ForexFwd() {
        if (OperationStatus.ADDNEW.getValue() == this.getView().getFormShowParameter()
                .getStatus().getValue()) {
            setDefault_ForexFwd();
        }
    }

    /**
     * 默认值设置
     */
    private void setDefault_ForexFwd() {
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                "exratecalmtd", ExRateCalMethodEnum.SrcPlusSwapPips.getValue());
        DynamicObject tradebill = (DynamicObject)this.getModel().getValue("tradebill");
        // The forward checks today against getDeyDateSrc_ForexFwd() instead of date_src, which is
        // the value the swap version uses.
        Date deydate = getDeyDateSrc_ForexFwd();
        Date curdate = TcDateUtils.getCurrentDate();
        if (isBetween(curdate, (Date)this.getModel().getValue("bizdate_src"), deydate, false)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "bizdate", curdate);
        } else {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "bizdate", null);
        }
        this.getModel().setValue("spotrate_dey", ForexHelper.isAutoSetExchangeRate() ? this.getModel().getValue("exrate_src") : BigDecimal.ZERO);
        this.setAmt_PL();
        this.setBaseInfo_PL(tradebill);
    }

    /**
     * 平仓远期汇率时显示平仓日期
     */
    private void setViewSettleDate() {
        String exrateCalMtd = (String)this.getModel().getValue("exratecalmtd");
        // The settle date is shown for RatePlusFwdPips and hidden for SrcPlusSwapPips. Any other
        // value leaves its visibility unchanged.
        if (ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(exrateCalMtd)) {
            this.getView().setVisible(true, new String[]{"plsettledate"});
        }
        if (ExRateCalMethodEnum.SrcPlusSwapPips.getValue().equals(exrateCalMtd)) {
            this.getView().setVisible(false, new String[]{"plsettledate"});
        }
    }

    /**
     * 按操作日期设置执行汇率
     */
    private void setExecExrateByDate() {
        String exrateCalMtd = (String)this.getModel().getValue("exratecalmtd");
        // Only RatePlusFwdPips derives the execution rate from market data. The other method
        // resets it to zero without an event, and with automatic rates off an existing value is
        // left untouched.
        if (ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(exrateCalMtd)) {
            if (!ForexHelper.isAutoSetExchangeRate()) {
                return;
            }
            DynamicObject tradebill = (DynamicObject)this.getModel().getValue("tradebill");
            Date bizdate = (Date)this.getModel().getValue("bizdate");
            String operate = (String)this.getModel().getValue("operate");
            // The rate is looked up at the operation date against the original maturity. The last
            // flag is the opposite of the swap-far test, while setDeferExrateByDate passes that
            // test unchanged.
            BigDecimal exRate = BusinessBillHelper.getExRate(tradebill, bizdate,
                    getDeyDateSrc_ForexFwd(),!BusinessBillHelper.isSwapFar(operate));
            // Writing through setValue runs the execexrate handler, so P&L and pips follow the new
            // rate.
            this.getModel().setValue("execexrate", exRate);
        } else {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "execexrate", BigDecimal.ZERO);
        }
    }

    /**
     * 设置顺延汇率
     */
    private void setDeferExrateByDate() {
        if (!ForexHelper.isAutoSetExchangeRate()) {
            return;
        }
        DynamicObject tradebill = (DynamicObject)this.getModel().getValue("tradebill");
        Date bizdate = (Date)this.getModel().getValue("bizdate");
        String operate = (String)this.getModel().getValue("operate");
        // The deferral rate is taken at the operation date for the new maturity from
        // getDeyDate_ForexFwd. setValue then runs the spotrate_dey handler, which recomputes P&L
        // and pips.
        BigDecimal deferExrate = BusinessBillHelper.getExRate(tradebill, bizdate,
                getDeyDate_ForexFwd(), BusinessBillHelper.isSwapFar(operate));
        this.getModel().setValue("spotrate_dey", deferExrate);
    }

    /**
     * 根据汇率计算点差
     */
    private void setPipsByExRate() {
        String exRateCalMtd = (String)this.getModel().getValue("exratecalmtd");
        // Pips are the gap between the deferral rate and a reference rate, scaled by
        // Constants.TEN_THOUSAND. SrcPlusSwapPips uses the source rate as the reference, and
        // RatePlusFwdPips uses the execution rate. For example, 6.4520 against 6.4500 is a gap of
        // 0.0020 times that constant. The pips field is written without an event, so the pips
        // handler does not feed the value back into the rates.
        if (ExRateCalMethodEnum.SrcPlusSwapPips.getValue().equals(exRateCalMtd)) {
            BigDecimal fwdRate = (BigDecimal)this.getModel().getValue("exrate_src");
            BigDecimal deferExrate = (BigDecimal)this.getModel().getValue("spotrate_dey");
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "pips", deferExrate.subtract(fwdRate).multiply(Constants.TEN_THOUSAND));
        }
        if (ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(exRateCalMtd)) {
            BigDecimal execExrate = (BigDecimal)this.getModel().getValue("execexrate");
            BigDecimal deferExrate = (BigDecimal)this.getModel().getValue("spotrate_dey");
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "pips", deferExrate.subtract(execExrate).multiply(Constants.TEN_THOUSAND));
        }
    }

    /**
     * 计算平仓盈亏
     */
    private void setAmt_PL() {
        String exrateCalMtd = (String)this.getModel().getValue("exratecalmtd");
        // An empty calc method returns at once. P&L is only computed under RatePlusFwdPips;
        // SrcPlusSwapPips leaves plamt unchanged.
        if (EmptyUtil.isEmpty(exrateCalMtd)) {
            return;
        }
        if (ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(exrateCalMtd)) {
            BigDecimal execExrate = (BigDecimal)this.getModel().getValue("execexrate");
            BigDecimal fwdExrate = (BigDecimal)this.getModel().getValue("exrate_src");
            BigDecimal plAmt = calAmt_PL(execExrate,fwdExrate);
            String operate = (String)this.getModel().getValue("operate");
            // On the swap far leg the P&L sign is reversed before the currency adjustment.
            if (BusinessBillHelper.isSwapFar(operate)) {
                plAmt = plAmt.negate();
            }
            plAmt = dealPlAmt_PlCurrencyNotSrc(plAmt);
            // setValue runs the plamt handler, so baseplamt is recalculated right after.
            this.getModel().setValue("plamt", plAmt);
        }
    }

    /**
     * 值变化
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        // The trade bill and its protecttype are read for every change, before the switch, because
        // several cases branch on the product type id.
        DynamicObject tradebill = (DynamicObject)this.getModel().getValue("tradebill");
        DynamicObject protectType = tradebill.getDynamicObject("protecttype");

        switch(propName) {
            case "bizamt1":
                setAmt_PL();
                break;
            case "plamt":
            case "baseexrate":
                this.getModel().setValue("baseplamt", calBaseAmt_PL());
                break;
            case "spotrate_dey":
            case "exrate_src":
            case "execexrate":
                setAmt_PL();
                setPipsByExRate();
                break;
            case "exratecalmtd":
                // Order matters when the calc method changes. The P&L currency is set first
                // because setBaseexratePl reads it. The deferral and execution rates are refreshed
                // before the pips are derived from them. The settle date then follows bizdate.
                setPlCurrency(tradebill);
                setExecExRateTitle();
                setDeferExrateByDate();
                setExecExrateByDate();
                setPipsByExRate();
                setViewSettleDate();
                if (ExRateCalMethodEnum.RatePlusFwdPips.getValue()
                        .equals(this.getModel().getValue("exratecalmtd"))) {
                    this.getModel().setValue("plsettledate",
                            this.getModel().getValue("bizdate"));
                    setBaseexratePl();
                }
                break;
            case "pips":
                // When the user edits pips, the rate they change depends on the method: the
                // deferral rate under SrcPlusSwapPips, the execution rate under RatePlusFwdPips.
                // Those rates are written without events, so P&L is recomputed explicitly here.
                pipsChangedEvt();
                spotRateChange();
                setAmt_PL();
                break;
            case "expireddate":
                // Each expiry field maps to its own delivery-date field: the single date to
                // deliverydate, the range start to deydate_start, and the range end to
                // deydate_end.
                setAdjDate(propName, "deliverydate");
                break;
            case "expired_start":
                setAdjDate(propName, "deydate_start");
                break;
            case "expired_end":
                setAdjDate(propName, "deydate_end");
                break;
            case "bizdate":
                // Under RatePlusFwdPips the settle date always follows the operation date. The
                // date limits are then rebuilt, because the settle-date minimum, and for forwards
                // the expiry minimum, depend on bizdate.
                if (ExRateCalMethodEnum.RatePlusFwdPips.getValue()
                        .equals(this.getModel().getValue("exratecalmtd"))) {
                    this.getModel().setValue("plsettledate",
                            this.getModel().getValue("bizdate"));
                }
                if (ProductTypeEnum.FOREXSWAPS.getId().equals(protectType.getString("id"))) {
                    setControl_ExpiredDate_ForexSwap();
                    setControl_SettleDate_ForexSwap();
                }
                if (ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id"))) {
                    setControl_ExpiredDate_ForexFwd();
                    setControl_SettleDate_ForexFwd();
                }
                setDeferExrateByDate();
                setExecExrateByDate();
                // Expiry and delivery dates are cleared after the rates are refreshed, because
                // values picked earlier may now fall outside the new limits.
                clearDeliveryDate();
                break;
            case "deliverydate":
                // The deferral rate is refreshed from deliverydate in single-date mode, and only
                // from deydate_end in range mode.
                if (!((Boolean)this.getModel().getValue("isdaterange"))) {
                    setDeferExrateByDate();
                }
                break;
            case "deydate_end":
                if (((Boolean)this.getModel().getValue("isdaterange"))) {
                    setDeferExrateByDate();
                }
                break;
            case "bizrecordid":
                // Picking a different source record wipes the derived dates and the execution
                // rate. The defaults and control limits are then rebuilt as for a new bill,
                // whatever the form status.
                clear();
                if (ProductTypeEnum.FOREXSWAPS.getId().equals(protectType.getString("id"))) {
                    setDefault_ForexSwap();
                    initControl_ForexSwap();
                }
                if (ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id"))) {
                    setDefault_ForexFwd();
                    initControl_ForexFwd();
                }
                break;
            case "date_src":
                if (ProductTypeEnum.FOREXSWAPS.getId().equals(protectType.getString("id"))) {
                    setControl_BizDate_ForexSwap();
                    setControl_ExpiredDate_ForexSwap();
                }
                if (ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id"))) {
                    setControl_BizDate_ForexFwd();
                    setControl_ExpiredDate_ForexFwd();
                }
                setExecExrateByDate();
                break;
            case "isdaterange":
                // This uses the forward's expiry-limit method whatever the product, which fits
                // because the switch is hidden for swaps. Switching modes clears the fields of the
                // mode that was left.
                this.setControl_ExpiredDate_ForexFwd();
                if ((Boolean)this.getModel().getValue("isdaterange")) {
                    this.getModel().setValue("expireddate", null);
                } else {
                    this.getModel().setValue("expired_start", null);
                    this.getModel().setValue("expired_end", null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 修改日期，清空交割日期
     */
    private void clearDeliveryDate() {
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                "expireddate", null);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                "expired_start", null);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                "expired_end", null);
        // Cleared without events, so updateView is needed to refresh the composite range controls
        // that show the start and end fields.
        this.getView().updateView("expiredrange");

        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                "deliverydate", null);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                "deydate_start", null);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                "deydate_end", null);
        this.getView().updateView("deliveryrange");
    }

    /**
     * 清除交割日期,到期日期,平仓日期,执行汇率
     */
    private void clear() {
        // The fields are reset together in one map, without events. execexrate gets zero rather
        // than null.
        Map<String, Object> paramMap = new HashMap<>(8);
        paramMap.put("expireddate", null);
        paramMap.put("expired_start", null);
        paramMap.put("expired_end", null);
        paramMap.put("deliverydate", null);
        paramMap.put("deydate_start", null);
        paramMap.put("deydate_end", null);
        paramMap.put("plsettledate", null);
        paramMap.put("execexrate", BigDecimal.ZERO);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), paramMap);
        this.getView().updateView("expiredrange");
        this.getView().updateView("deliveryrange");
    }

    /**
     * 点差修改
     */
    private void pipsChangedEvt() {
        String exrateCalMtd = (String)this.getModel().getValue("exratecalmtd");
        if (ExRateCalMethodEnum.SrcPlusSwapPips.getValue().equals(exrateCalMtd)) {
            BigDecimal fwdExrate = (BigDecimal)this.getModel().getValue("exrate_src");
            BigDecimal pips = (BigDecimal)this.getModel().getValue("pips");
            // The pips are converted back to a rate by dividing by the same constant, at 10
            // decimal places rounded half-up, and the result is added to the source
            // rate. The RatePlusFwdPips branch below subtracts it from the deferral rate instead,
            // which reverses setPipsByExRate.
            BigDecimal deferExrate = fwdExrate.add(pips.divide(Constants.TEN_THOUSAND, 10, BigDecimal.ROUND_HALF_UP));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "spotrate_dey", deferExrate);
        }
        if (ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(exrateCalMtd)) {
            BigDecimal deferExrate = (BigDecimal)this.getModel().getValue("spotrate_dey");
            BigDecimal pips = (BigDecimal)this.getModel().getValue("pips");
            BigDecimal execExrate = deferExrate.subtract(pips.divide(Constants.TEN_THOUSAND, 10, BigDecimal.ROUND_HALF_UP));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "execexrate", execExrate);
        }
    }

    private void setPlCurrency(DynamicObject tradebill) {
        //平仓远期汇率时，平仓盈亏币种：非交割取结算币种，否则取卖出币种
        if (ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(this.getModel().getValue("exratecalmtd"))) {
            if (DeliveryWayEnum.non_deliverable.getValue()
                    .equals(tradebill.get("deliveryway"))) {
                this.getModel().setValue("plcurrency", tradebill.get("settlecurrency"));
            } else {
                this.getModel().setValue("plcurrency", tradebill.get("sellcurrency"));
            }
        } else {
            // Under any other calc method the P&L currency is cleared.
            this.getModel().setValue("plcurrency", null);
        }
    }

    private void setAdjDate(String dateProp, String adjDateProp) {
        Date expiredDate = (Date) this.getModel().getValue(dateProp);
        // A non-empty expiry date is moved to a delivery date using the trade bill's calendars and
        // its dateadjustmethod. AdjustMethodEnum.valueOf throws if the stored string does not name
        // a constant. An empty expiry clears the target field.
        if (EmptyUtil.isNoEmpty(expiredDate)) {
            DynamicObject tradeBill = (DynamicObject) this.getModel().getValue("tradebill");
            DynamicObjectCollection wc = CalendarHelper.get(tradeBill);
            String adjMethod = tradeBill.getString("dateadjustmethod");
            Date deliveryDate = TradeBusinessHelper.callAdjustSettleDate(wc,expiredDate, AdjustMethodEnum.valueOf(adjMethod));
            this.getModel().setValue( adjDateProp, deliveryDate);
        } else {
            this.getModel().setValue(adjDateProp, null);
        }
    }

    /**
     * 控制到期日期范围
     */
    private void setControl_ExpiredDate_ForexFwd() {
        Date deydate = (Date)this.getModel().getValue("date_src");
        Date mindate = TcDateUtils.getNextDay(deydate, 1);
        // The minimum expiry is the later of one day after date_src and the operation date. It is
        // set on the range control or the single-date control, depending on isdaterange.
        boolean isDateRange = (Boolean)this.getModel().getValue("isdaterange");
        if (isDateRange) {
            DateRangeEdit edit = this.getView().getControl("expiredrange");
            edit.setMinDate(maxWithOpDate(mindate));
        } else {
            DateEdit edit = this.getView().getControl("expireddate");
            edit.setMinDate(maxWithOpDate(mindate));
        }
    }

    private void setBaseexratePl() {
        if (!ForexHelper.isAutoSetExchangeRate()) {
            return;
        }
        DynamicObject tradebill = (DynamicObject) this.getModel().getValue("tradebill");
        // The price rule is loaded in full from its id and entity type, so that its forexquote
        // reference can be read.
        DynamicObject priceRule = BusinessDataServiceHelper.loadSingle(
                tradebill.getDynamicObject("pricerule").get("id"),
                tradebill.getDynamicObject("pricerule").getDataEntityType().getName());
        Long fqId = priceRule.getDynamicObject("forexquote").getLong("id");
        String fxQuote = (String) this.getModel().getValue("basefq");
        // Without a basefq quote code, or without a P&L currency, baseexrate is left as it is.
        if (EmptyUtil.isNoEmpty(fxQuote)) {
            ForexQuoteInfo fxInfo = MarketDataServiceHelper.getForexQuoteInfo(
                    fqId, fxQuote,(Date)this.getModel().getValue("bizdate"), null);
            DynamicObject currencyPl = (DynamicObject) this.getModel().getValue("plcurrency");
            if (currencyPl != null) {
                // The buy price is used when the quote code starts with the P&L currency number,
                // and the sell price otherwise. For example, with a quote code that starts with
                // USD and a USD P&L currency, the buy price is used.
                if (fxInfo.getFxquote().startsWith(currencyPl.getString("number"))) {
                    this.getModel().setValue("baseexrate", fxInfo.getBuyPrice());
                } else {
                    this.getModel().setValue("baseexrate", fxInfo.getSellPrice());
                }
            }
        }
    }

    /**
     * 控制日期不能小于操作日期
     */
    private Date maxWithOpDate(Date date) {
        Date opDate = (Date)this.getModel().getValue("bizdate");
        // An empty operation date leaves the date unchanged. Otherwise the later of the two dates
        // is returned, so a limit one day after the original maturity that falls before the
        // operation date is raised to the operation date.
        if (opDate == null) {
            return date;
        }
        return date.compareTo(opDate) >= 0 ? date : opDate;
    }
}
