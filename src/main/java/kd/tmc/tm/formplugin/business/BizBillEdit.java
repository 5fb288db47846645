/*
 * Form logic shared by the lifecycle bills of a forex trade. It copies source values from the
 * chosen business record and recomputes principal 2 when the delivery spot rate changes. It also
 * derives profit/loss in the sell currency, converts it to the P&L currency, and then to the base
 * currency. Every P&L helper reads the trade from the "tradebill" field and relies on
 * isDirectQuote, which decides quote direction from the prefix of the trade's fxquote text.
 * setBaseInfo_PL writes basecurrency, basefq, baseexrate and finally baseplamt, because
 * calBaseAmt_PL reads the earlier values back from the model.
 */
package kd.tmc.tm.formplugin.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.tm.common.helper.BusinessBillHelper;
import kd.tmc.tm.common.helper.ForexHelper;
import kd.tmc.tm.common.resource.TeBizResource;

/**
 * <p> 外汇交易生命周期业务单（逾期交割、平仓、展期）编辑基类：来源交易及业务记录信息、损益计算
 */
public abstract class BizBillEdit extends AbstractTmcBillEdit {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 新单按业务记录带出来源信息，不触发值变化
        if (OperationStatus.ADDNEW == getView().getFormShowParameter().getStatus()) {
            setSrcInfo(false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if ("bizrecordid".equals(propName)) {
            // Picking another business record re-copies the source values with events, so fields
            // that depend on them react to the new values.
            setSrcInfo(true);
        } else if ("spotrate_dey".equals(propName)) {
            spotRateChange();
        } else if ("plcurrency".equals(propName)) {
            // 损益币种变化：重取损益本位币报价、汇率及金额
            setBaseInfo_PL((DynamicObject) getModel().getValue("tradebill"));
        }
    }

    /**
     * 业务记录的来源信息：原交易单、原交割日期、区间止、原汇率、未交割金额，原交易生效日期
     */
    private void setSrcInfo(boolean fireEvent) {
        Map<String, Object> info = BusinessBillHelper.getSrcInfo(getModel().getValue("bizrecordid"));
        // An empty map leaves the bill untouched, including bizdate_src.
        if (info.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Object> value : info.entrySet()) {
            setValue(value.getKey(), value.getValue(), fireEvent);
        }
        DynamicObject tradebill = (DynamicObject) getModel().getValue("tradebill");
        // bizdate_src is taken from the tradebill value just copied from the map; a null tradebill
        // clears it.
        setValue("bizdate_src", tradebill == null ? null : tradebill.getDate("bizdate"), fireEvent);
    }

    /**
     * Chooses between a normal model write, which fires propertyChanged, and a write through
     * TmcViewInputHelper that skips the change event.
     */
    private void setValue(String key, Object value, boolean fireEvent) {
        if (fireEvent) {
            getModel().setValue(key, value);
        } else {
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), key, value);
        }
    }

    /**
     * 来源交易单的实体：tm_forex、tm_forex_forward 或 tm_forex_swaps
     */
    protected String getSrcEntityType() {
        DynamicObject tradebill = (DynamicObject) getModel().getValue("tradebill");
        return tradebill == null ? null : tradebill.getDataEntityType().getName();
    }

    /**
     * 日期是否在区间内（含两端，exclusive 为 true 时不含）；空的边界不限
     */
    protected boolean isBetween(Date date, Date start, Date end, boolean exclusive) {
        if (date == null) {
            return false;
        }
        // exclusive raises the minimum compareTo result from 0 to 1, so a date equal to either
        // bound fails. Example: with date equal to start, exclusive false gives 0 >= 0 (inside),
        // while exclusive true gives 0 >= 1 (outside).
        int min = exclusive ? 1 : 0;
        return (start == null || date.compareTo(start) >= min) && (end == null || end.compareTo(date) >= min);
    }

    /**
     * 报价是否为交易币种/卖出币种方向，即汇率为一单位交易币种折合的卖出币种
     */
    private boolean isDirectQuote(DynamicObject tradebill) {
        // Direction is decided only by the prefix. For trade currency USD, the quote "USD/CNY"
        // counts as direct and "CNY/USD" does not.
        return tradebill.getString("fxquote").startsWith(tradebill.getDynamicObject("currency").getString("number"));
    }

    /**
     * 本金1（交易币种）按执行汇率相对原汇率的损益，以卖出币种计；卖出交易取反。任一汇率为空时为零
     */
    protected BigDecimal calAmt_PL(BigDecimal execRate, BigDecimal srcRate) {
        // A missing rate yields zero rather than null, so callers can always convert and round the
        // result.
        if (EmptyUtil.isAnyoneEmpty(execRate, srcRate)) {
            return BigDecimal.ZERO;
        }
        DynamicObject tradebill = (DynamicObject) getModel().getValue("tradebill");
        BigDecimal amt = (BigDecimal) getModel().getValue("bizamt1");
        BigDecimal pl;
        if (isDirectQuote(tradebill)) {
            // Direct quote: rates are sell currency per unit of trade currency, so pl = bizamt1 ×
            // (exec − src). Example: 1000 × (7.2 − 7.1) = 100 in the sell currency.
            pl = amt.multiply(execRate.subtract(srcRate));
        } else {
            // Indirect quote: rates are trade currency per unit of sell currency, so each amount
            // is divided by its own rate at scale 10 before subtracting. Example: 1000/0.14 −
            // 1000/0.15 ≈ 476.19.
            pl = amt.divide(execRate, 10, RoundingMode.HALF_UP).subtract(amt.divide(srcRate, 10, RoundingMode.HALF_UP));
        }
        // Sell trades negate the result, so the same rate move gives opposite signs for buy and
        // sell trades.
        return TradeDirectionEnum.sell.getValue().equals(tradebill.getString("tradedirect")) ? pl.negate() : pl;
    }

    /**
     * 损益币种不是卖出币种时，把以卖出币种计的损益折成损益币种：交易币种按执行汇率，其他币种按行情；按损益币种精度取整
     */
    protected BigDecimal dealPlAmt_PlCurrencyNotSrc(BigDecimal pl) {
        DynamicObject plCurrency = (DynamicObject) getModel().getValue("plcurrency");
        if (plCurrency == null) {
            return pl;
        }
        DynamicObject tradebill = (DynamicObject) getModel().getValue("tradebill");
        DynamicObject sellCurrency = tradebill.getDynamicObject("sellcurrency");
        // When the P&L currency is the trade currency, the exec rate converts the amount: divide
        // for direct quotes, multiply for indirect ones. An empty exec rate makes it zero.
        // Example: direct, pl 100, exec 7.2 gives 13.8888888889.
        if (plCurrency.getLong("id") == tradebill.getDynamicObject("currency").getLong("id")) {
            BigDecimal execRate = (BigDecimal) getModel().getValue("execexrate");
            if (EmptyUtil.isEmpty(execRate)) {
                pl = BigDecimal.ZERO;
            } else {
                pl = isDirectQuote(tradebill) ? pl.divide(execRate, 10, RoundingMode.HALF_UP) : pl.multiply(execRate);
            }
        } else if (plCurrency.getLong("id") != sellCurrency.getLong("id")) {
            ForexQuoteInfo info = queryQuote(tradebill, sellCurrency.getString("number") + "/" + plCurrency.getString("number"));
            if (info == null) {
                // Without a quote the sell-currency amount is returned unrounded. queryQuote has
                // already shown its tip if the price rule was missing.
                return pl;
            }
            pl = convert(pl, info, sellCurrency.getString("number"));
        }
        // Rounded HALF_UP to the P&L currency's amtprecision, e.g. 13.8888888889 at precision 2
        // becomes 13.89.
        return pl.setScale(plCurrency.getInt("amtprecision"), RoundingMode.HALF_UP);
    }

    /**
     * 执行汇率相对原汇率的损益，折成损益币种
     */
    protected BigDecimal calPlAmtWithPlCurrency(BigDecimal execRate, BigDecimal srcRate) {
        // A missing rate gives zero in calAmt_PL, and that zero stays zero through conversion and
        // rounding.
        return dealPlAmt_PlCurrencyNotSrc(calAmt_PL(execRate, srcRate));
    }

    /**
     * 损益本位币金额：报价以损益币种在前时乘本位币汇率，否则除；本位币汇率为空时为空
     */
    protected BigDecimal calBaseAmt_PL() {
        BigDecimal plAmt = (BigDecimal) getModel().getValue("plamt");
        BigDecimal baseExRate = (BigDecimal) getModel().getValue("baseexrate");
        DynamicObject plCurrency = (DynamicObject) getModel().getValue("plcurrency");
        // Any missing input yields null rather than zero, so baseplamt is cleared instead of
        // showing a wrong amount.
        if (plAmt == null || EmptyUtil.isEmpty(baseExRate) || plCurrency == null) {
            return null;
        }
        String baseFq = (String) getModel().getValue("basefq");
        // A quote led by the P&L currency is multiplied, otherwise divided at scale 10. Example:
        // plamt 100 USD with basefq "USD/CNY" at 7.1 gives 710.
        BigDecimal baseAmt = baseFq.startsWith(plCurrency.getString("number")) ? plAmt.multiply(baseExRate)
                : plAmt.divide(baseExRate, 10, RoundingMode.HALF_UP);
        DynamicObject baseCurrency = (DynamicObject) getModel().getValue("basecurrency");
        // Without a base currency the amount keeps its raw scale.
        return baseCurrency == null ? baseAmt : baseAmt.setScale(baseCurrency.getInt("amtprecision"), RoundingMode.HALF_UP);
    }

    /**
     * 损益本位币信息：本位币为交易主体核算组织的本位币；损益币种不是本位币时，按定价规则的外汇报价取本位币报价，
     * 启用自动取汇率时取本位币汇率，再算损益本位币金额
     */
    protected void setBaseInfo_PL(DynamicObject tradebill) {
        Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo(tradebill.getDynamicObject("org").getLong("id"));
        Long baseCurrencyId = result.get("baseCurrencyID");
        // Without a base currency the tip is shown and nothing on the bill is written.
        if (EmptyUtil.isEmpty(baseCurrencyId)) {
            getView().showTipNotification(ResManager.loadKDString("请设置当前交易主体的核算组织本位币。", "BizBillEdit_2", "tmc-tm-formplugin", new Object[0]));
            return;
        }
        getModel().setValue("basecurrency", baseCurrencyId);
        DynamicObject plCurrency = (DynamicObject) getModel().getValue("plcurrency");
        // When the P&L currency is already the base currency, only basecurrency is set; basefq,
        // baseexrate and baseplamt keep their previous values.
        if (plCurrency == null || plCurrency.getLong("id") == baseCurrencyId) {
            return;
        }
        DynamicObject baseCurrency = (DynamicObject) getModel().getValue("basecurrency");
        // The quote is requested as base/P&L, and the returned fxquote is then tested for which
        // currency leads before a price is chosen.
        ForexQuoteInfo info = queryQuote(tradebill, baseCurrency.getString("number") + "/" + plCurrency.getString("number"));
        if (info == null) {
            return;
        }
        getModel().setValue("basefq", info.getFxquote());
        if (ForexHelper.isAutoSetExchangeRate()) {
            // Takes the buy price when the P&L currency leads, otherwise the sell price. When
            // automatic rates are off, the user's baseexrate is kept and used below.
            getModel().setValue("baseexrate", info.getFxquote().startsWith(plCurrency.getString("number")) ? info.getBuyPrice() : info.getSellPrice());
        }
        // Must come after the writes above, since calBaseAmt_PL reads plamt, baseexrate, basefq
        // and basecurrency from the model.
        getModel().setValue("baseplamt", calBaseAmt_PL());
    }

    /**
     * 按交易的定价规则在业务日期询价；交易未设置定价规则（或其外汇报价）时提示并返回空
     */
    private ForexQuoteInfo queryQuote(DynamicObject tradebill, String pair) {
        // Both the price rule and its forexquote are required. If either is missing, a tip with
        // the trade's billno is shown and null is returned, which callers treat as no conversion.
        DynamicObject priceRule = tradebill.getDynamicObject("pricerule");
        if (priceRule == null || priceRule.getDynamicObject("forexquote") == null) {
            getView().showTipNotification(TeBizResource.priceRuleNotSet(tradebill.getString("billno")));
            return null;
        }
        // The quote is taken for this bill's bizdate, not the trade's date.
        return ForexHelper.queryFQAndSupportSecondDev(priceRule.getDynamicObject("forexquote").getLong("id"), pair,
                (Date) getModel().getValue("bizdate"), null);
    }

    /**
     * 金额由 from 币种折算：报价以 from 在前时乘买价，否则除卖价
     */
    private static BigDecimal convert(BigDecimal amt, ForexQuoteInfo info, String from) {
        // The leading currency multiplies by the buy price; otherwise the amount is divided by the
        // sell price at scale 10. A missing price gives zero instead of failing.
        if (info.getFxquote().startsWith(from)) {
            return amt.multiply(EmptyUtil.isEmpty(info.getBuyPrice()) ? BigDecimal.ZERO : info.getBuyPrice());
        }
        return EmptyUtil.isEmpty(info.getSellPrice()) ? BigDecimal.ZERO : amt.divide(info.getSellPrice(), 10, RoundingMode.HALF_UP);
    }

    /**
     * 损益面板控制：凭证损益面板仅在适用时显示
     */
    protected void initControl_PL() {
        DynamicObject tradebill = (DynamicObject) getModel().getValue("tradebill");
        DynamicObject baseCurrency = (DynamicObject) getModel().getValue("basecurrency");
        // The panel is hidden when there is no base currency; otherwise the decision is delegated
        // with this bill's operate value.
        boolean showVoucherPl = baseCurrency != null && isShowVoucherPlPanel(tradebill, baseCurrency.getLong("id"));
        getView().setVisible(showVoucherPl, new String[] { "fieldsetpanelap" });
    }

    /**
     * 本单是否显示凭证损益（见 BusinessBillHelper.isShowVoucherPlPanel）
     */
    protected boolean isShowVoucherPlPanel(DynamicObject tradebill, long baseCurrencyId) {
        return BusinessBillHelper.isShowVoucherPlPanel(tradebill, (String) getModel().getValue("operate"), baseCurrencyId);
    }

    /**
     * 原交割日期：区间交割取区间止，否则取原交割日期
     */
    protected Date getDeyDateSrc_ForexFwd() {
        Date endDate = (Date) getModel().getValue("enddate_src");
        // A filled enddate_src means the original delivery was a date range, so its end date is
        // used.
        return endDate != null ? endDate : (Date) getModel().getValue("date_src");
    }

    /**
     * 新交割日期：区间交割取新交割区间止，否则取交割日期
     */
    protected Date getDeyDate_ForexFwd() {
        // The isdaterange flag selects which field to read: deydate_end for range delivery,
        // deliverydate otherwise.
        return (Date) getModel().getValue((Boolean) getModel().getValue("isdaterange") ? "deydate_end" : "deliverydate");
    }

    /**
     * 展期汇率变化：本金2按展期汇率重算（报价以交易币种在前时乘，否则除），按卖出币种精度取整
     */
    protected void spotRateChange() {
        DynamicObject tradebill = (DynamicObject) getModel().getValue("tradebill");
        BigDecimal rate = (BigDecimal) getModel().getValue("spotrate_dey");
        BigDecimal amt = (BigDecimal) getModel().getValue("bizamt1");
        int precision = tradebill.getDynamicObject("sellcurrency").getInt("amtprecision");
        BigDecimal amt2;
        // Direct quote: bizamt1 × rate, rounded to the sell currency's precision, e.g. 1000 × 7.2
        // = 7200.00. Indirect: bizamt1 ÷ rate, e.g. 1000 ÷ 0.14 = 7142.86; an empty rate gives 0.
        if (isDirectQuote(tradebill)) {
            amt2 = amt.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
        } else {
            amt2 = EmptyUtil.isEmpty(rate) ? BigDecimal.ZERO : amt.divide(rate, precision, RoundingMode.HALF_UP);
        }
        getModel().setValue("bizamt2", amt2);
    }
}
