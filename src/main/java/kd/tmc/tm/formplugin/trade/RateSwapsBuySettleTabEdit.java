/*
 * Keeps the settlement tab of a swap bill form consistent with the bill's other fields. It reacts
 * to field edits, tab selection, data binding and finished operations. Nearly everything applies
 * only when the bill is a currency swap with actual initial principal exchange: only then are the
 * settlement tab and its button shown, and only then does propertyChanged act. Edits cascade
 * through chained recalculations: the price rule or leg currencies yield fxquote and spotrate,
 * which feed plamt, which feeds baseplamt, while a separate path derives voucherpl from
 * local-currency rates. The two-row settlecashflow entry is rebuilt from the initial exchange
 * amounts without leaving the bill marked as modified.
 */
package kd.tmc.tm.formplugin.trade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.tm.common.enums.CashFlowTypeEnum;
import kd.tmc.tm.common.enums.SwapExchangeType;
import kd.tmc.tm.common.enums.SwapTypeEnum;
import kd.tmc.tm.common.helper.ForexHelper;

/**
 * 利率互换单据界面插件
 */
public class RateSwapsBuySettleTabEdit extends AbstractTmcBillEdit implements BeforeF7SelectListener, TabSelectListener {

    /**
     * Registers this plugin as the before-F7 listener of both bank account fields and the P&L
     * currency field, so beforeF7Select can add list filters, and as the tab listener of tabap, so
     * tabSelected runs. Each control is checked first because the form may not contain it.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit payBankAcct = getView().getControl("paybankacct");
        if (EmptyUtil.isNoEmpty(payBankAcct)) {
            payBankAcct.addBeforeF7SelectListener(this);
        }
        BasedataEdit recBankAcct = getView().getControl("recbankacct");
        if (EmptyUtil.isNoEmpty(recBankAcct)) {
            recBankAcct.addBeforeF7SelectListener(this);
        }
        BasedataEdit plCurrency = getView().getControl("plcurrency");
        if (EmptyUtil.isNoEmpty(plCurrency)) {
            plCurrency.addBeforeF7SelectListener(this);
        }
        // 注册页签点击事件
        Tab tabap = this.getView().getControl("tabap");
        if (tabap != null) {
            tabap.addTabSelectListener(this);
        }
    }

    // 页签选择事件
    @Override
    public void tabSelected(TabSelectEvent e) {
        // 切换到页签“资金清算”进行初始值设置
        if (e.getTabKey().equals("tabsettle")) {
            // The dirty flag is captured before any defaulting and restored at the end, so merely
            // opening the tab does not mark an unchanged bill as modified.
            boolean isChanged = getModel().getDataChanged();
            // The settlement date defaults to the start date only when it is empty. It is written
            // without a property event, so the buysettledate case in propertyChanged does not
            // rebuild the cashflow a second time.
            if (EmptyUtil.isEmpty(getModel().getValue("buysettledate"))) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "buysettledate", getModel().getValue("startdate"));
            }
            // The cashflow rows are rebuilt on every selection of the tab, replacing whatever the
            // two rows held before.
            createSettleCashflow();
            if (isShowVoucherPlPanel()) {
                getView().setVisible(Boolean.TRUE, new String[] {"fieldsetpanelap3"});
            } else {
                getView().setVisible(Boolean.FALSE, new String[] {"fieldsetpanelap3"});
            }

            if (!isChanged) {
                getModel().setDataChanged(false);
            }

            // Marks both settlement types and the settlement date as required once the tab is
            // visited. afterBindData calls the same helper with false, and only for bills in save
            // status.
            TmcViewInputHelper.registerMustInput(getView(), true, new String[] {"paysettletype", "recsettletype", "buysettledate"});
        }
    }

    /**
     * Runs when a local exchange rate is edited by hand. It recomputes voucher P&L from the quotes
     * and rates already on the form (isPropertyChanged true) without querying the quote service.
     * When the panel must be hidden, it clears both local quotes, both rates and voucherpl without
     * firing events.
     */
    private void calVoucherPlOnPropChgEvt() {
        // 取本位币
        DynamicObject baseCurrency = (DynamicObject) this.getModel().getValue("basecurrency");
        // 显示、隐藏凭证损益金额面板
        if (isShowVoucherPlPanel()) {
            this.setVoucherPlOnUnSettle(baseCurrency, true);
            getView().setVisible(Boolean.TRUE, new String[] {"fieldsetpanelap3"});
        } else {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "reclocalfq", "");
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "reclocalexrate", BigDecimal.ZERO);

            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "paylocalfq", "");
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "paylocalexrate", BigDecimal.ZERO);

            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "voucherpl", BigDecimal.ZERO);

            getView().setVisible(Boolean.FALSE, new String[] {"fieldsetpanelap3"});
        }
    }

    /**
     * Same flow as calVoucherPlOnPropChgEvt, but passes false so setVoucherPl queries fresh quotes
     * through the price rule's forex quote; propertyChanged calls it after a price rule change.
     */
    private void calVoucherPlOnChangePriceRule() {
        // 取本位币
        DynamicObject baseCurrency = (DynamicObject) this.getModel().getValue("basecurrency");
        // 显示、隐藏凭证损益金额面板
        if (isShowVoucherPlPanel()) {
            this.setVoucherPlOnUnSettle(baseCurrency, false);
            getView().setVisible(Boolean.TRUE, new String[] {"fieldsetpanelap3"});
        } else {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "reclocalfq", "");
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "reclocalexrate", BigDecimal.ZERO);

            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "paylocalfq", "");
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "paylocalexrate", BigDecimal.ZERO);

            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "voucherpl", BigDecimal.ZERO);

            getView().setVisible(Boolean.FALSE, new String[] {"fieldsetpanelap3"});
        }
    }

    /**
     * Once isbuysettle is true the stored voucher figures are left untouched, so a settled bill
     * keeps the values it was settled with.
     */
    private void setVoucherPlOnUnSettle(DynamicObject baseCurrency, boolean isPropertyChanged) {
        // 取是否买入结算
        boolean isbuysettle = (Boolean) this.getModel().getValue("isbuysettle");
        // 如果已经结算则无需设置
        if (isbuysettle) {
            return;
        }
        this.setVoucherPl(baseCurrency, isPropertyChanged);
    }

    /**
     * 计算凭证损益
     */
    private void setVoucherPl(DynamicObject baseCurrency, boolean isPropertyChanged) {
        // Computes voucher P&L as the initexamount leg in base currency minus the absolute
        // recinitexamount leg in base currency. For example, initexamount 1000 in USD with quote
        // USD/CNY at buy 7.1 gives 7100; 900 in EUR with quote CNY/EUR at sell 0.13 gives 900 /
        // 0.13 = 6923.0769230769; voucherpl is then 176.9230769231.
        BigDecimal recAmt = (BigDecimal) this.getModel().getValue("initexamount");
        BigDecimal payAmt = (BigDecimal) this.getModel().getValue("recinitexamount");
        // The pay leg is taken as an absolute value, so a negatively stored amount is converted as
        // a positive payment and subtracted.
        payAmt = payAmt.abs();
        // 原币
        DynamicObject recCurrency = (DynamicObject) this.getModel().getValue("currency");
        DynamicObject payCurrency = (DynamicObject) this.getModel().getValue("reccurrency");

        // 取原币和折算币的ISO货币代码
        String recCurrencyNumber = recCurrency.getString("number");
        String payCurrencyNumber = payCurrency.getString("number");

        // 业务日期
        Date bizDate = (Date) this.getModel().getValue("bizdate");

        // 定价规则
        DynamicObject priceRule = (DynamicObject) this.getModel().getValue("pricerule");

        // 属性变更事件则取界面上已有的报价信息
        ForexQuoteInfo recCurFqInfo = null;
        // The quote service is queried only on the price-rule path, for the pair leg currency
        // number + "/" + base currency number on the business date. On the property-change path
        // recCurFqInfo stays null and the quote text already on the form is reused.
        if (!isPropertyChanged) {
            recCurFqInfo =
                ForexHelper.queryFQAndSupportSecondDev(priceRule.getLong("forexquote.id"), recCurrencyNumber + "/" + baseCurrency.getString("number"),
                    bizDate, null);
        }
        String recCurFxQuote = isPropertyChanged ? (String) this.getModel().getValue("reclocalfq") : recCurFqInfo.getFxquote();

        ForexQuoteInfo payCurFqInfo = null;
        if (!isPropertyChanged) {
            payCurFqInfo =
                ForexHelper.queryFQAndSupportSecondDev(priceRule.getLong("forexquote.id"), payCurrencyNumber + "/" + baseCurrency.getString("number"),
                    bizDate, null);
        }
        String payCurFxQuote = isPropertyChanged ? (String) this.getModel().getValue("paylocalfq") : payCurFqInfo.getFxquote();

        // 如果未取到对应汇率，直接退出
        if (recCurFqInfo != null && recCurFqInfo.getFxquote().equals(this.getModel().getValue("reclocalfq"))
            && EmptyUtil.isEmpty(recCurFqInfo.getBuyPrice()) && EmptyUtil.isEmpty(recCurFqInfo.getSellPrice())
            && EmptyUtil.isEmpty(recCurFqInfo.getMiddleprice()) && payCurFqInfo != null
            && payCurFqInfo.getFxquote().equals(this.getModel().getValue("paylocalfq")) && EmptyUtil.isEmpty(payCurFqInfo.getBuyPrice())
            && EmptyUtil.isEmpty(payCurFqInfo.getSellPrice()) && EmptyUtil.isEmpty(payCurFqInfo.getMiddleprice())) {
            // Leaves every field unchanged when both queried quotes match the quote codes already
            // on the form yet carry no buy, sell or middle price. This can only happen on the
            // query path, because both infos are null otherwise.
            return;
        }
        // 汇率中有是空的，也不计算损益
        if (EmptyUtil.isAnyoneEmpty(recCurFxQuote, payCurFxQuote)) {
            return;
        }

        BigDecimal recExRate, recExAmt;
        // The returned quote may be written in either direction. If the leg currency is the left
        // side of "A/B", the rate gives base units per leg unit, so the amount is multiplied by
        // the buy price. Otherwise it is divided by the sell price at 10 decimals, rounding half
        // up.
        if (recCurrencyNumber.equals(recCurFxQuote.split("/")[0])) {
            if (isPropertyChanged) {
                recExRate = (BigDecimal) this.getModel().getValue("reclocalexrate");
            } else {
                recExRate = recCurFqInfo.getBuyPrice();
            }

            recExAmt = recAmt.multiply(recExRate);
        } else {
            if (isPropertyChanged) {
                recExRate = (BigDecimal) this.getModel().getValue("reclocalexrate");
            } else {
                recExRate = recCurFqInfo.getSellPrice();
            }

            // An empty rate yields a zero converted amount instead of a division by zero.
            if (EmptyUtil.isEmpty(recExRate)) {
                recExAmt = BigDecimal.ZERO;
            } else {
                recExAmt = recAmt.divide(recExRate, 10, BigDecimal.ROUND_HALF_UP);
            }
        }

        BigDecimal payExRate, payExAmt;
        // Applies the same direction test to the pay leg, using paylocalfq or the queried pay
        // quote.
        if (payCurrencyNumber.equals(payCurFxQuote.split("/")[0])) {
            if (isPropertyChanged) {
                payExRate = (BigDecimal) this.getModel().getValue("paylocalexrate");
            } else {
                payExRate = payCurFqInfo.getBuyPrice();
            }

            payExAmt = payAmt.multiply(payExRate);
        } else {
            if (isPropertyChanged) {
                payExRate = (BigDecimal) this.getModel().getValue("paylocalexrate");
            } else {
                payExRate = payCurFqInfo.getSellPrice();
            }

            if (EmptyUtil.isEmpty(payExRate)) {
                payExAmt = BigDecimal.ZERO;
            } else {
                payExAmt = payAmt.divide(payExRate, 10, BigDecimal.ROUND_HALF_UP);
            }
        }

        // 重新设置对应值
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "reclocalexrate", recExRate);
        // All results are written without property events. Otherwise writing reclocalexrate or
        // paylocalexrate would re-enter propertyChanged and start this calculation again through
        // calVoucherPlOnPropChgEvt.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "paylocalexrate", payExRate);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "reclocalfq", recCurFxQuote);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "paylocalfq", payCurFxQuote);
        // voucherpl is the receive-side base amount minus the pay-side base amount; in the example
        // above it is 176.9230769231.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "voucherpl", recExAmt.subtract(payExAmt));
    }

    /**
     * 判断是否显示凭证损益金额面板
     * 货币互换、初期实际交换，且两个交换币种都不是本位币时显示
     * @return boolean
     */
    private boolean isShowVoucherPlPanel() {
        // 定价规则
        DynamicObject priceRule = (DynamicObject) getModel().getValue("pricerule");
        DynamicObject baseCurrency = (DynamicObject) getModel().getValue("basecurrency");
        DynamicObject payCurrency = (DynamicObject) this.getModel().getValue("currency");
        DynamicObject recCurrency = (DynamicObject) this.getModel().getValue("reccurrency");

        // A missing price rule, base currency or either leg currency always hides the panel.
        if (EmptyUtil.isAnyoneEmpty(priceRule, baseCurrency, payCurrency, recCurrency)) {
            return false;
        }

        // 获取互换类型
        String swapType = (String) this.getModel().getValue("rateswaptype");
        // 获取初期交换类型
        String initpriexType = (String) this.getModel().getValue("initpriextype");

        long payCurrencyId = payCurrency.getLong("id");
        long recCurrencyId = recCurrency.getLong("id");
        long baseCurrencyId = baseCurrency.getLong("id");

        // Compares ids, so it returns true only for a currency swap with actual initial exchange
        // where neither leg is the base currency. With USD and EUR legs and a CNY base the panel
        // shows; with USD and CNY legs it does not.
        return SwapTypeEnum.currency.getValue().equals(swapType) && SwapExchangeType.Actual.getValue().equals(initpriexType)
            && payCurrencyId != baseCurrencyId && recCurrencyId != baseCurrencyId;
    }

    /**
     * Sums both initial exchange amounts in plcurrency. The leg already in plcurrency is kept as
     * is and the other leg is converted with spotrate. Unlike setVoucherPl, recinitexamount is not
     * made absolute, so a negative leg offsets the other one.
     */
    private void setPlAmt() {
        BigDecimal amtPay = (BigDecimal) this.getModel().getValue("initexamount");
        BigDecimal amtRec = (BigDecimal) this.getModel().getValue("recinitexamount");
        DynamicObject plCurrency = (DynamicObject) this.getModel().getValue("plcurrency");
        DynamicObject payCurrency = (DynamicObject) this.getModel().getValue("currency");
        String fxquote = (String) this.getModel().getValue("fxquote");
        BigDecimal spotrate = (BigDecimal) this.getModel().getValue("spotrate");
        // If the P&L currency, the pay currency or either amount is missing, plamt keeps its
        // previous value.
        if (EmptyUtil.isAnyoneEmpty(plCurrency, payCurrency, amtPay, amtRec)) {
            return;
        }
        // When plcurrency is the currency leg, the reccurrency amount is the one converted;
        // otherwise the initexamount amount is.
        if (plCurrency.getLong("id") == payCurrency.getLong("id")) {
            // If plcurrency is the left side of fxquote, the spot rate means other units per
            // plcurrency unit, so the amount is divided. For example, with quote USD/EUR, spotrate
            // 0.9 and a -900 leg, the result is -1000, and with initexamount 1000 the plamt is 0.
            if (plCurrency.getString("number").equals(fxquote.split("/")[0])) {
                if (EmptyUtil.isEmpty(spotrate)) {
                    amtRec = BigDecimal.ZERO;
                } else {
                    amtRec = amtRec.divide(spotrate, 10, RoundingMode.HALF_UP);
                }
            } else {
                amtRec = amtRec.multiply(spotrate);
            }
        } else {
            if (plCurrency.getString("number").equals(fxquote.split("/")[0])) {
                if (EmptyUtil.isEmpty(spotrate)) {
                    amtPay = BigDecimal.ZERO;
                } else {
                    amtPay = amtPay.divide(spotrate, 10, RoundingMode.HALF_UP);
                }
            } else {
                amtPay = amtPay.multiply(spotrate);
            }
        }
        // setValue fires a plamt property event, which runs setBasePlAmt, so baseplamt follows
        // every plamt change.
        this.getModel().setValue("plamt", amtRec.add(amtPay));
    }

    /**
     * The base-currency P&L fields are shown only when plcurrency and the base currency are both
     * set and differ by id.
     */
    private void setVisiblePlInfo() {
        DynamicObject plCurrency = (DynamicObject) this.getModel().getValue("plcurrency");
        DynamicObject baseCurrency = (DynamicObject) this.getModel().getValue("basecurrency");
        if (EmptyUtil.isAnyoneEmpty(plCurrency, baseCurrency)) {
            getView().setVisible(false, new String[] {"basefq", "baseexrate", "baseplamt"});
            return;
        }
        boolean isShow = plCurrency.getLong("id") != baseCurrency.getLong("id");
        getView().setVisible(isShow, new String[] {"basefq", "baseexrate", "baseplamt"});
    }

    /**
     * Fetches the quote between the base currency and plcurrency on the settlement date. The quote
     * code goes into basefq, the rate into baseexrate and the converted plamt into baseplamt. All
     * three are cleared when a currency or the price rule is missing, or when plcurrency equals
     * the base currency.
     */
    private void initBasePlInfo() {
        DynamicObject plCurrency = (DynamicObject) this.getModel().getValue("plcurrency");
        DynamicObject baseCurrency = (DynamicObject) this.getModel().getValue("basecurrency");
        if (EmptyUtil.isAnyoneEmpty(plCurrency, baseCurrency)) {
            this.getModel().setValue("basefq", null);
            this.getModel().setValue("baseexrate", null);
            this.getModel().setValue("baseplamt", null);
            return;
        }
        if (plCurrency.getLong("id") != baseCurrency.getLong("id")) {
            DynamicObject priceRule = (DynamicObject) this.getModel().getValue("pricerule");
            if (EmptyUtil.isEmpty(priceRule)) {
                this.getModel().setValue("basefq", null);
                this.getModel().setValue("baseexrate", null);
                this.getModel().setValue("baseplamt", null);
                return;
            }
            // If the price rule has no forex quote, an error notification is shown and the three
            // fields keep their current values.
            if (EmptyUtil.isEmpty(priceRule.getDynamicObject("forexquote"))) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("该定价规则没有设置外汇报价。", "PriceRuleWithoutFX", "tmc-tm-formplugin", new Object[0]));
                return;
            }
            String pair = baseCurrency.getString("number") + "/" + plCurrency.getString("number");
            Long fqId = priceRule.getDynamicObject("forexquote").getLong("id");
            Date settleDate = (Date) this.getModel().getValue("settledate");
            ForexQuoteInfo fqInfo = ForexHelper.queryFQAndSupportSecondDev(fqId, pair, settleDate, null);
            // When the quote matches the current basefq but has no prices, the stored rate and
            // amount are left as they are rather than overwritten with empties.
            if (fqInfo.getFxquote().equals(this.getModel().getValue("basefq")) && EmptyUtil.isEmpty(fqInfo.getBuyPrice())
                && EmptyUtil.isEmpty(fqInfo.getSellPrice()) && EmptyUtil.isEmpty(fqInfo.getMiddleprice())) {
                return;
            }
            this.getModel().setValue("basefq", fqInfo.getFxquote());
            BigDecimal baseExrate, baseAmt;
            BigDecimal amt_pl = (BigDecimal) this.getModel().getValue("plamt");
            // Uses the same direction rule as the other conversions. For example, plamt 100 in EUR
            // with quote EUR/CNY at buy 7.8 gives baseplamt 780; in the other direction, plamt is
            // divided by the sell price.
            if (plCurrency.getString("number").equals(fqInfo.getFxquote().split("/")[0])) {
                baseExrate = fqInfo.getBuyPrice();
                baseAmt = amt_pl.multiply(baseExrate);
            } else {
                baseExrate = fqInfo.getSellPrice();
                baseAmt = EmptyUtil.isEmpty(baseExrate) ? BigDecimal.ZERO : amt_pl.divide(baseExrate, 10, BigDecimal.ROUND_HALF_UP);
            }
            // Both values are written without events, so the new baseexrate does not trigger
            // setBasePlAmt to recompute the amount just set.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "baseexrate", baseExrate);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "baseplamt", baseAmt);
        } else {
            this.getModel().setValue("basefq", null);
            this.getModel().setValue("baseexrate", null);
            this.getModel().setValue("baseplamt", null);
        }
    }

    /**
     * 设置即期汇率
     */
    private void setSpotRate() {
        /**
         * 即期汇率通过定价规则得到
         */
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        DynamicObject recCurrency = (DynamicObject) this.getModel().getValue("reccurrency");
        DynamicObject priceRule = (DynamicObject) this.getModel().getValue("pricerule");
        // The spot rate needs both leg currencies and a price rule; the pair is always
        // currency/reccurrency. The quote is queried with a null date, unlike the dated lookups
        // elsewhere.
        if (EmptyUtil.isAnyoneEmpty(currency, recCurrency, priceRule)) {
            return;
        }
        if (EmptyUtil.isEmpty(priceRule.getDynamicObject("forexquote"))) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("该定价规则没有设置外汇报价。", "PriceRuleWithoutFX", "tmc-tm-formplugin", new Object[0]));
            return;
        }
        Long fqId = priceRule.getDynamicObject("forexquote").getLong("id");
        String pair = currency.getString("number") + "/" + recCurrency.getString("number");
        ForexQuoteInfo fqInfo = ForexHelper.queryFQAndSupportSecondDev(fqId, pair, null, null);
        if (fqInfo.getFxquote().equals(this.getModel().getValue("fxquote")) && EmptyUtil.isEmpty(fqInfo.getBuyPrice())
            && EmptyUtil.isEmpty(fqInfo.getSellPrice()) && EmptyUtil.isEmpty(fqInfo.getMiddleprice())) {
            return;
        }
        // fxquote is written before spotrate, so the setPlAmt run triggered by the spotrate event
        // reads the new quote direction.
        this.getModel().setValue("fxquote", fqInfo.getFxquote());
        DynamicObject plCurrency = (DynamicObject) this.getModel().getValue("plcurrency");
        BigDecimal spotrate;
        // Takes the sell price when plcurrency is the quote's left side, and the buy price
        // otherwise, including when plcurrency is empty.
        if (plCurrency != null && plCurrency.getString("number").equals(fqInfo.getFxquote().split("/")[0])) {
            spotrate = fqInfo.getSellPrice();
        } else {
            spotrate = fqInfo.getBuyPrice();
        }
        // This event starts the chain spotrate → setPlAmt → plamt → setBasePlAmt → baseplamt.
        this.getModel().setValue("spotrate", spotrate);
    }

    /**
     * Recomputes baseplamt from the stored plamt, baseexrate and basefq when plamt or baseexrate
     * changes; if any of the three inputs is empty, baseplamt is cleared.
     */
    private void setBasePlAmt() {
        DynamicObject plCurrency = (DynamicObject) this.getModel().getValue("plcurrency");
        BigDecimal baseExrate = (BigDecimal) this.getModel().getValue("baseexrate");
        String basefq = (String) this.getModel().getValue("basefq");
        if (EmptyUtil.isAnyoneEmpty(plCurrency, baseExrate, basefq)) {
            this.getModel().setValue("baseplamt", null);
            return;
        }
        BigDecimal baseAmt;
        BigDecimal amt_pl = (BigDecimal) this.getModel().getValue("plamt");
        if (plCurrency.getString("number").equals(basefq.split("/")[0])) {
            baseAmt = amt_pl.multiply(baseExrate);
        } else {
            baseAmt = EmptyUtil.isEmpty(baseExrate) ? BigDecimal.ZERO : amt_pl.divide(baseExrate, 10, BigDecimal.ROUND_HALF_UP);
        }
        this.getModel().setValue("baseplamt", baseAmt);
    }

    /**
     * Narrows the lookup lists. The pay account is filtered by the reccurrency leg and
     * paysettletype, and the receive account by the currency leg and recsettletype, which matches
     * the cashflow rows where reccurrency is paid. The P&L currency is limited to the two leg
     * currencies only when both are set.
     */
    public void beforeF7Select(BeforeF7SelectEvent event) {
        if ("paybankacct".equals(event.getProperty().getName())) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(getBankAcctFilter("reccurrency", "paysettletype"));
        }
        if ("recbankacct".equals(event.getProperty().getName())) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(getBankAcctFilter("currency", "recsettletype"));
        }
        if ("plcurrency".equals(event.getProperty().getName())) {
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            DynamicObject recCurrency = (DynamicObject) this.getModel().getValue("reccurrency");
            if (EmptyUtil.isNoEmpty(currency) && EmptyUtil.isNoEmpty(recCurrency)) {
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                QFilter qFilter = new QFilter("id", "=", currency.getPkValue());
                qFilter.or("id", "=", recCurrency.getPkValue());
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
            }
        }
    }

    /**
     * Builds the account filter: status normal, the given leg currency among the account's
     * currencies when that currency is set, and finorgtype not "1".
     */
    private QFilter getBankAcctFilter(String curyName, String settleType) {
        QFilter qFilter = new QFilter("acctstatus", "=", "normal");
        DynamicObject currency = (DynamicObject) this.getModel().getValue(curyName);
        if (currency != null) {
            qFilter = qFilter.and(new QFilter("currency.fbasedataid", "=", currency.getPkValue()));
        }
        qFilter = qFilter.and(new QFilter("finorgtype", "!=", "1"));

        // The settlement type is read straight from the data entity; when it is empty, no
        // settlement-type condition is added.
        DynamicObject settletype = getModel().getDataEntity().getDynamicObject(settleType);
        if (settletype != null) {
            // 考虑 结算方式为空的情况
            QFilter qFilter1 = new QFilter("settlementtype.fbasedataid.id", "=", settletype.getPkValue());
            // Accounts with no settlement type stay selectable whatever type is chosen.
            QFilter qFilter2 = new QFilter("settlementtype.fbasedataid.id", "is null", null);
            qFilter = qFilter.and(qFilter1.or(qFilter2));
        }
        return qFilter;
    }

    /**
     * The base handling runs first. After that, every case is skipped unless the bill is a
     * currency swap with actual initial exchange, so none of the cascades run for other swap
     * types.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        // 获取互换类型
        String swapType = (String) this.getModel().getValue("rateswaptype");
        // 获取初期交换类型
        String initPriExType = (String) this.getModel().getValue("initpriextype");

        if (!SwapTypeEnum.currency.getValue().equals(swapType) || !SwapExchangeType.Actual.getValue().equals(initPriExType)) {
            return;
        }

        switch (propName) {
            case "paybankacct":
                DynamicObject payBankAcct = (DynamicObject) getModel().getValue("paybankacct");
                // The bank is copied from the chosen account's bank; clearing the account leaves
                // the bank unchanged.
                if (EmptyUtil.isNoEmpty(payBankAcct))
                    getModel().setValue("paybank", payBankAcct.getDynamicObject("bank").getLong("id"));
                break;
            case "recbankacct":
                DynamicObject recBankAcct = (DynamicObject) getModel().getValue("recbankacct");
                if (EmptyUtil.isNoEmpty(recBankAcct))
                    getModel().setValue("recbank", recBankAcct.getDynamicObject("bank").getLong("id"));
                break;
            case "buysettledate":
                // A new settlement date rebuilds the two cashflow rows and restores the dirty flag
                // only if it was clean before the rebuild.
                createSettleCashflowOnUnChanged();
                break;
            case "startdate":
                // The settlement date follows the start date without an event, so the cashflow is
                // not rebuilt here; it is rebuilt the next time the tab is selected or the data is
                // bound.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "buysettledate", getModel().getValue("startdate"));
                break;
            case "pricerule":
                // The order matters: setSpotRate updates fxquote, spotrate and through them plamt;
                // initBasePlInfo then converts that plamt; finally voucher P&L is recomputed from
                // freshly queried quotes.
                this.setSpotRate();
                this.initBasePlInfo();
                this.calVoucherPlOnChangePriceRule();
                break;
            case "plcurrency":
                this.setSpotRate();
                this.initBasePlInfo();
                this.setVisiblePlInfo();
                break;
            case "spotrate":
            // Any change to the amounts or the spot rate recomputes plamt, which cascades to
            // baseplamt.
            case "initexamount": // 初期交换金额
            case "recinitexamount": // 初期交换金额
                this.setPlAmt();
                break;
            case "plamt":
            case "baseexrate":
                this.setBasePlAmt();
                break;
            case "currency":
                this.setSpotRate();
                break;
            case "reccurrency":
                // Copying reccurrency into plcurrency fires the plcurrency case, which refreshes
                // the spot rate, the base P&L and the field visibility.
                this.getModel().setValue("plcurrency", this.getModel().getValue("reccurrency"));
                break;
            case "counterparty":
                // A new counterparty invalidates every settlement type, account and bank on both
                // sides, so all of them are cleared.
                getModel().setValue("paysettletype", null);
                getModel().setValue("paybankacct", null);
                getModel().setValue("paybank", null);
                getModel().setValue("opppaybankacct", null);
                getModel().setValue("opppaybank", null);
                getModel().setValue("recsettletype", null);
                getModel().setValue("recbankacct", null);
                getModel().setValue("recbank", null);
                getModel().setValue("opprecbankacct", null);
                getModel().setValue("opprecbank", null);
                break;
            case "paysettletype":
                // The account filter depends on the settlement type, so changing the type clears
                // the account and its bank.
                getModel().setValue("paybankacct", null);
                getModel().setValue("paybank", null);
                break;
            case "recsettletype":
                getModel().setValue("recbankacct", null);
                getModel().setValue("recbank", null);
                break;
            case "reclocalexrate":
            case "paylocalexrate":
                this.calVoucherPlOnPropChgEvt();
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing without a settlement date. Otherwise it replaces the entry with exactly two
     * capital rows: row 0 receives initexamount in currency, and row 1 pays the absolute
     * recinitexamount in reccurrency. For example, 1000 USD and -900 EUR give rec 1000 USD and pay
     * 900 EUR.
     */
    private void createSettleCashflow() {
        Date buysettledate = (Date) this.getModel().getValue("buysettledate");
        if (EmptyUtil.isEmpty(buysettledate)) {
            return;
        }
        this.getModel().deleteEntryData("settlecashflow");
        this.getModel().batchCreateNewEntryRow("settlecashflow", 2);
        this.getModel().setValue("cftype_settle", CashFlowTypeEnum.capital.getValue(), 0);
        this.getModel().setValue("cfdirect", "rec", 0);
        this.getModel().setValue("cfcurrency_settle", this.getModel().getValue("currency"), 0);
        this.getModel().setValue("cfpayamount_settle", this.getModel().getValue("initexamount"), 0);
        this.getModel().setValue("cftype_settle", CashFlowTypeEnum.capital.getValue(), 1);
        this.getModel().setValue("cfdirect", "pay", 1);
        this.getModel().setValue("cfcurrency_settle", this.getModel().getValue("reccurrency"), 1);
        BigDecimal recinitexamount = (BigDecimal) this.getModel().getValue("recinitexamount");
        this.getModel().setValue("cfpayamount_settle", recinitexamount.abs(), 1);
    }

    /**
     * Sets the tab and field visibility, locks the settlement inputs once isbuysettle is true,
     * rebuilds the cashflow rows without marking the bill modified, and marks the settlement
     * fields required for bills in save status.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setSettleVisible();
        this.setVisiblePlInfo();
        this.getView().setEnable(!(Boolean) this.getModel().getValue("isbuysettle"), new String[] {"paysettletype", "paybankacct", "opppaybankacct",
            "opppaybank", "buysettledate", "recsettletype", "recbankacct", "opprecbankacct", "opprecbank", "flexpay", "flexrec", "flexsettledetail",
            "fp_plinfo", "reclocalexrate", "paylocalexrate", "voucherpl"});// 设置录入界面可编辑性
        // 通过加载现金流量产生结算信息
        this.createSettleCashflowOnUnChanged();
        String billStatus = (String) getModel().getValue("billstatus");
        if (EmptyUtil.equals(BillStatusEnum.SAVE.getValue(), billStatus)) {
            TmcViewInputHelper.registerMustInput(getView(), false, new String[] {"paysettletype", "recsettletype", "buysettledate"});
        }
    }

    /**
     * Restores the dirty flag only if it was clean before the rebuild, so loading or re-dating a
     * bill does not by itself leave an untouched bill flagged as modified.
     */
    private void createSettleCashflowOnUnChanged() {
        boolean isChanged = getModel().getDataChanged();
        this.createSettleCashflow();
        if (!isChanged) {
            this.getModel().setDataChanged(false);
        }
    }

    // 设置是否显示对应的项目页签
    private void setSettleVisible() {
        // 获取互换类型
        String swapType = (String) this.getModel().getValue("rateswaptype");
        // 获取初期交换类型
        String initPriExType = (String) this.getModel().getValue("initpriextype");
        // 如果单据类型为“本金交换”并且初期交换类型为“交换”
        if (SwapTypeEnum.currency.getValue().equals(swapType) && SwapExchangeType.Actual.getValue().equals(initPriExType)) {
            // 显示页签“资金清算”和按钮“资金清算”
            getView().setVisible(true, new String[] {"tabsettle", "barsettle"});

            // 显示、隐藏凭证损益金额面板
            if (isShowVoucherPlPanel()) {
                getView().setVisible(Boolean.TRUE, new String[] {"fieldsetpanelap3"});
            } else {
                getView().setVisible(Boolean.FALSE, new String[] {"fieldsetpanelap3"});
            }
        } else {
            getView().setVisible(false, new String[] {"tabsettle", "barsettle"});
        }
    }

    /**
     * Only for a new bill, the base currency is taken from the organization's accounting info
     * under baseCurrencyID. Without an organization it stays empty, which hides the voucher panel
     * and the base P&L fields.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org != null) {
                Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo(org.getLong("id"));// 获取本位币信息
                Long localCurrencyId = result.get("baseCurrencyID");
                getModel().setValue("basecurrency", localCurrencyId);
            }
        }
    }

    /**
     * Each reaction needs a non-null, successful result. Audit re-evaluates tab visibility and
     * refreshes. Unaudit refreshes and switches tabap back to tabpageap. Settle locks the P&L and
     * detail inputs and refreshes; unsettle unlocks them without a refresh.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // 根据操作标识执行对应的事件
        if (EmptyUtil.equals("audit", formOperate.getOperateKey()) && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            this.setSettleVisible();
            this.getView().invokeOperation("refresh");
        }
        if (EmptyUtil.equals("unaudit", formOperate.getOperateKey()) && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
            Tab tabap = this.getControl("tabap");
            tabap.activeTab("tabpageap");
        }
        if (EmptyUtil.equals("settle", formOperate.getOperateKey()) && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            this.getView().setEnable(false, new String[] {"flexpay", "flexrec", "flexsettledetail", "fp_plinfo", "reclocalexrate", "paylocalexrate",
                "voucherpl"});// 设置录入界面可编辑性
            this.getView().invokeOperation("refresh");
        }
        if (EmptyUtil.equals("unsettle", formOperate.getOperateKey()) && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            this.getView().setEnable(true, new String[] {"flexpay", "flexrec", "flexsettledetail", "fp_plinfo", "reclocalexrate", "paylocalexrate",
                "voucherpl"});// 设置录入界面可编辑性
        }
    }

}
