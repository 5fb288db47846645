/*
 * Keeps a forex trade bill's two-currency breakdown in step with its header fields. The user picks
 * a currency pair with the pair button. That opens a currency list, and the choice returns through
 * closedCallBack, which writes currency, sellcurrency and pair. The pair change then rebuilds the
 * two-row entry_bs grid and recomputes biztype. Row 0 of entry_bs mirrors the header fields
 * currency, amount and buymarket, and row 1 mirrors sellcurrency, sellamount and sellmarket, so
 * propertyChanged copies edits across between the grid and the header. The amount in one row is
 * derived from the other row through spotrate, and whether it divides or multiplies depends on
 * whether the pair text equals fxquote.
 */
package kd.tmc.tm.formplugin.forex;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.tm.common.enums.CombReqNoteEnum;
import kd.tmc.tm.common.helper.ForexHelper;
import kd.tmc.tm.common.resource.TeBizResource;

/**
 * @description 外汇交易申请双币种处理
 */
public class ForexBsInfoEdit extends AbstractTmcBillEdit implements BeforeF7SelectListener, ClickListener {
    /**
     * Hooks the market_bs lookup so it can be filtered by currency, and hooks the pair field's
     * button so a click reaches beforeClick and then click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit market = this.getView().getControl("market_bs");
        market.addBeforeF7SelectListener(this);
        TextEdit pairEdit = this.getView().getControl("pair");
        pairEdit.addButtonClickListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if (StringUtils.equals(key, "market_bs")) {
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency_bs");
            if (EmptyUtil.isNoEmpty(currency)) {
                QFilter qFilter = new QFilter("currency.id", "=", currency.getPkValue());
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        }
    }

    /**
     * Rebuilds entry_bs from the header fields every time the form binds data, so the grid
     * reflects the stored header values when a bill is shown.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        buildEntryBS();
    }

    /**
     * 复制功能
     */
    @Override
    public void afterCopyData(EventObject e) {
        // Recomputes biztype from the copied tradedirect, pair and org instead of keeping the
        // copied value.
        super.afterCopyData(e);
        setBiztype();
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Blocks the pair button until org is filled, because closedCallBack reads the org's id to
        // load its base currencies.
        if (((Control) evt.getSource()).getKey().equals("pair") && EmptyUtil.isEmpty(this.getModel().getValue("org"))) {
            evt.setCancel(true);
            this.getView().showTipNotification(tipMsgFirstInputOf("org"));
        }

    }

    /**
     * Builds the "enter this field first" tip from the property's localized display name, so the
     * message uses the user's language.
     */
    private String tipMsgFirstInputOf(String propName) {
        IDataEntityProperty prop = this.getModel().getProperty(propName);
        return TeBizResource.tipMsgFirstInputOf(prop.getDisplayName().getLocaleValue());
    }

    @Override
    public void click(EventObject e) {
        // Opens the currency list with multi-select and the selectPair callback. The selection
        // comes back in closedCallBack, which takes the first two selected rows as the buy and
        // sell currency.
        if (((Control) e.getSource()).getKey().equals("pair")) {
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("bd_currency_tc", true);
            showParameter.setCloseCallBack(new CloseCallBack(this, "selectPair"));
            showParameter.setShowTitle(false);
            showParameter.setCustomParam("billFormId", "bd_currency_tc");
            QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE);
            // Only enabled currencies are offered. When a pair already exists, its two currencies
            // are preselected. If the bill also has a reqnoteno, the list is cut down to just
            // those two, so the only choices are that pair or its reverse.
            if (EmptyUtil.isNoEmpty(this.getModel().getValue("pair"))) {
                DynamicObject buyCurrency = (DynamicObject) this.getModel().getValue("currency");
                DynamicObject sellCurrency = (DynamicObject) this.getModel().getValue("sellcurrency");
                if (EmptyUtil.isNoEmpty(this.getModel().getValue("reqnoteno"))) {
                    qFilter.and("id", "in", new Long[]{buyCurrency.getLong("id"), sellCurrency.getLong("id")});
                }

                showParameter.setSelectedRows(new Object[]{buyCurrency.getLong("id"), sellCurrency.getLong("id")});
            } else if (EmptyUtil.isNoEmpty(this.getModel().getValue("reqnoteno"))) {
                QFilter pairQFilterFromReqNote = this.getPairQFilterFromReqNote();
                if (pairQFilterFromReqNote != null) {
                    qFilter.and(pairQFilterFromReqNote);
                }
            }

            // Adds the filter to the list's existing filters instead of replacing them.
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
            this.getView().showForm(showParameter);
        }

    }

    /**
     * 根据来源申请单过滤可选货币对
     */
    private QFilter getPairQFilterFromReqNote() {
        // 只过滤即期、远期
        DynamicObject protectType = (DynamicObject) this.getModel().getValue("protecttype");
        // Returns null without a protection type, or for any type other than forex spot or
        // forward, and the caller then leaves the currency list unfiltered.
        if (protectType == null) {
            return null;
        }
        if (!ProductTypeEnum.FOREXSPOT.getId().equals(protectType.getString("id"))
                && !ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id"))) {
            return null;
        }

        Object sourceBillId = this.getModel().getValue("sourcebillid");
        String source = (String) this.getModel().getValue("source");

        String srcEntityNum;
        String leftCurrKey;
        String rightCurrKey;
        String ridKey;
        DynamicObject sourceBill = null;
        // source selects the entity and the field paths. The two combined-request-note sources use
        // the spot or forward entry of tm_combreqnote, with names from CombReqNoteEnum. Any other
        // source is treated as a plain tm_reqnote, whose entry is picked by protection type. In
        // every branch the left key is the sold currency, the right key is the bought one, and
        // ridKey is the entry row id.
        if ("combreqnote_spotinfo".equals(source)) {
            leftCurrKey = CombReqNoteEnum.SPOT.getEntryName() + "." + CombReqNoteEnum.SPOT.getEntrySellCurrName();
            rightCurrKey = CombReqNoteEnum.SPOT.getEntryName() + "." + CombReqNoteEnum.SPOT.getEntryBuyCurrName();
            ridKey = CombReqNoteEnum.SPOT.getEntryName() + ".id";
            srcEntityNum = "tm_combreqnote";
        } else if ("combreqnote_forwardinfo".equals(source)) {
            leftCurrKey = CombReqNoteEnum.FORWARD.getEntryName() + "." + CombReqNoteEnum.FORWARD.getEntrySellCurrName();
            rightCurrKey = CombReqNoteEnum.FORWARD.getEntryName() + "." + CombReqNoteEnum.FORWARD.getEntryBuyCurrName();
            ridKey = CombReqNoteEnum.FORWARD.getEntryName() + ".id";
            srcEntityNum = "tm_combreqnote";
        } else {
            // 普通外汇申请单
            if (ProductTypeEnum.FOREXSPOT.getId().equals(protectType.getString("id"))) {
                ridKey = "spotinfo.id";
                rightCurrKey = "spotinfo.spotcurrencytypein";
                leftCurrKey = "spotinfo.spotcurrencytypeout";
            } else {
                ridKey = "forwardinfo.id";
                rightCurrKey = "forwardinfo.currencytypein";
                leftCurrKey = "forwardinfo.currencytypeout";
            }
            srcEntityNum = "tm_reqnote";
        }

        // Matches sourcebillid against the entry row id, so it selects one entry row. queryOne
        // returns a flat row keyed by the same field paths as the select list, which is why get
        // reads leftCurrKey and rightCurrKey directly.
        sourceBill = QueryServiceHelper.queryOne(srcEntityNum, leftCurrKey + "," + rightCurrKey,
                new QFilter[]{new QFilter(ridKey, "=", sourceBillId)});
        if (sourceBill != null && sourceBill.get(rightCurrKey) != null && sourceBill.get(leftCurrKey) != null) {
            // Both currencies must be present. The resulting filter shows exactly the source's two
            // currencies, which can then be picked in either order.
            return new QFilter("id", "in", new Object[]{sourceBill.get(rightCurrKey), sourceBill.get(leftCurrKey)});
        }

        return null;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Handles only the pair picker's callback here; other action ids are handled by the
        // superclass alone.
        if (event.getActionId().equals("selectPair")) {
            ListSelectedRowCollection data = (ListSelectedRowCollection) event.getReturnData();
            if (EmptyUtil.isNoEmpty(data) && data.size() > 1) {
                // Takes the first selected row as the buy currency and the second as the sell
                // currency, so the order of selection decides the direction. A pick of fewer than
                // two rows changes nothing.
                Object buyCurrencyId = data.get(0).getPrimaryKeyValue();
                Object sellCurrencyId = data.get(1).getPrimaryKeyValue();

                // Loads the org's exchange base currencies first. A pair made of two base
                // currencies is rejected, and an org with no configured base currencies cannot get
                // a biztype. In both cases nothing is written to the model.
                Set<Long> exCurrency = ForexHelper.getExCurrency(((DynamicObject) this.getModel().getValue("org")).getLong("id"));
                if (EmptyUtil.isNoEmpty(exCurrency)) {
                    if (exCurrency.contains(buyCurrencyId) && exCurrency.contains(sellCurrencyId)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("货币对选择错误（选择的两币种均为外汇交易本位币），请重新选择。", "ForexBsInfoEdit_0", "tmc-tm-formplugin", new Object[0]));
                        return;
                    }
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前组织没有配置外汇交易本位币，无法获取业务类型。", "OrgWithoutExCurrencyConfig", "tmc-tm-formplugin", new Object[0]));
                    return;
                }

                DynamicObject buyCurrency = TmcDataServiceHelper.loadSingleFromCache(buyCurrencyId, "bd_currency");
                DynamicObject sellCurrency = TmcDataServiceHelper.loadSingleFromCache(sellCurrencyId, "bd_currency");
                // Builds the pair text as buy number, slash, sell number. For buy A and sell B it
                // becomes "A/B", the same form isSameFX compares against fxquote.
                String pair = buyCurrency.getString("number") + "/" + sellCurrency.getString("number");
                DynamicObject priceRule = (DynamicObject) this.getModel().getValue("pricerule");
                // A price rule without a forex quote stops the selection. A missing price rule
                // only raises a tip, and the selection still goes ahead.
                if (EmptyUtil.isNoEmpty(priceRule)) {
                    if (EmptyUtil.isEmpty(priceRule.getDynamicObject("forexquote"))) {
                        this.getView().showErrorNotification(ResManager.loadKDString("该定价规则没有设置外汇报价。", "PriceRuleWithoutFX", "tmc-tm-formplugin", new Object[0]));
                        return;
                    }

                    Long fqId = priceRule.getDynamicObject("forexquote").getLong("id");
                    MarketDataServiceHelper.getForexQuoteInfo(fqId, pair, null, TcDateUtils.getCurrentDate());
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写定价规则获取外汇报价方式。", "PriceRuleIsNull", "tmc-tm-formplugin", new Object[0]));
                }

                BigDecimal oldLeftCurrencyAmount = BigDecimal.ZERO;
                BigDecimal oldRightCurrencyAmount = BigDecimal.ZERO;
                DynamicObject oldLeftCurrency = (DynamicObject) this.getModel().getValue("currency");
                DynamicObject oldRightCurrency = (DynamicObject) this.getModel().getValue("sellcurrency");
                // 货币对反向选择时，沿用原金额并对调
                if (!EmptyUtil.isAnyoneEmpty(new Object[]{oldLeftCurrency, oldRightCurrency,
                        this.getModel().getValue("amount"), this.getModel().getValue("sellamount")})) {
                    // Captures the old amounts before the currencies change, because setting
                    // currency and sellcurrency fires propertyChanged, which clears amount and
                    // sellamount. Example: old pair A/B with amount 100 and sellamount 90, and the
                    // user now picks B/A. The ids match crosswise, so afterwards amount is 90 and
                    // sellamount is 100.
                    if (oldRightCurrency.getLong("id") == (Long) buyCurrencyId && oldLeftCurrency.getLong("id") == (Long) sellCurrencyId) {
                        oldLeftCurrencyAmount = (BigDecimal) this.getModel().getValue("amount");
                        oldRightCurrencyAmount = (BigDecimal) this.getModel().getValue("sellamount");
                    }
                }

                this.getModel().setValue("currency", buyCurrencyId);
                this.getModel().setValue("sellcurrency", sellCurrencyId);

                if (!EmptyUtil.isAnyoneEmpty(new Object[]{oldRightCurrencyAmount, oldLeftCurrencyAmount})) {
                    this.getModel().setValue("amount", oldRightCurrencyAmount);
                    this.getModel().setValue("sellamount", oldLeftCurrencyAmount);
                }
                // Writes pair last so that its change event rebuilds entry_bs and biztype from the
                // currencies and amounts already set above.
                this.getModel().setValue("pair", pair);
            }
        }

    }

    /**
     * Without both pair and tradedirect, the grid is emptied. A missing pair also clears every buy
     * and sell header field, while a missing direction leaves them as they are.
     */
    private void buildEntryBS() {
        boolean isChanged = this.getModel().getDataChanged();
        String pair = (String) this.getModel().getValue("pair");
        String tradeDir = (String) this.getModel().getValue("tradedirect");
        if (EmptyUtil.isAnyoneEmpty(new Object[]{pair, tradeDir})) {
            this.getModel().deleteEntryData("entry_bs");
            if (EmptyUtil.isEmpty(pair)) {
                this.getModel().setValue("currency", null);
                this.getModel().setValue("amount", null);
                this.getModel().setValue("buymarket", null);
                this.getModel().setValue("sellcurrency", null);
                this.getModel().setValue("sellamount", null);
                this.getModel().setValue("sellmarket", null);
            }
        } else {
            // Recreates rows only when the count is not exactly two, so two existing rows and
            // their values survive a rebuild.
            if (this.getModel().getEntryRowCount("entry_bs") != 2) {
                this.getModel().deleteEntryData("entry_bs");
                this.getModel().batchCreateNewEntryRow("entry_bs", 2);
            }

            // Labels the rows from tradedirect. For a buy trade, row 0 reads buy and row 1 reads
            // sell; for any other value the labels are swapped. Row 0 always holds the currency
            // side and row 1 the sellcurrency side, whatever the direction.
            if (TradeDirectionEnum.buy.getValue().equals(tradeDir)) {
                this.getModel().setValue("direct_bs", "buy", 0);
                this.getModel().setValue("direct_bs", "sell", 1);
            } else {
                this.getModel().setValue("direct_bs", "sell", 0);
                this.getModel().setValue("direct_bs", "buy", 1);
            }

            this.getModel().setValue("currency_bs", this.getModel().getValue("currency"), 0);
            // Copies amounts without change events, so amountBsChange does not recompute the
            // opposite row from spotrate while the grid is only being filled.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                    "amount_bs", this.getModel().getValue("amount"), 0);
            this.getModel().setValue("market_bs", this.getModel().getValue("buymarket"), 0);
            this.getModel().setValue("currency_bs", this.getModel().getValue("sellcurrency"), 1);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                    "amount_bs", this.getModel().getValue("sellamount"), 1);
            this.getModel().setValue("market_bs", this.getModel().getValue("sellmarket"), 1);
        }

        this.getView().updateView("entry_bs");
        // Restores the changed flag so that a rebuild during data binding does not mark an unedited
        // bill as modified, while a user's edit stays marked.
        this.getModel().setDataChanged(isChanged);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        // Reads only the first entry of the change set, so the row index and the new value both
        // come from it.
        int rowIndex = args.getChangeSet()[0].getRowIndex();
        Object newValue = args.getChangeSet()[0].getNewValue();
        switch (propName) {
            // A change to tradedirect or pair redraws the grid first and then recomputes biztype
            // from the updated fields.
            case "tradedirect":
            case "pair":
                buildEntryBS();
                setBiztype();
                break;
            case "amount_bs":
                amountBsChange(rowIndex, (BigDecimal) newValue);
                break;
            case "spotrate":
                setSecondAmt((BigDecimal) newValue);
                break;
            // Copies grid market edits back to the header by row: row 0 goes to buymarket and row
            // 1 to sellmarket.
            case "market_bs":
                if (rowIndex == 0) {
                    this.getModel().setValue("buymarket", newValue);
                } else {
                    this.getModel().setValue("sellmarket", newValue);
                }
                break;
            case "currency":
                // A new buy currency invalidates its amount and market. Row 0 of the grid is
                // cleared only when the grid has rows. Setting amount_bs this way raises its own
                // change event, which reaches amountBsChange with a null amount.
                this.getModel().setValue("amount", null);
                this.getModel().setValue("buymarket", null);
                if (EmptyUtil.isNoEmpty(this.getModel().getEntryEntity("entry_bs"))) {
                    this.getModel().setValue("amount_bs", null, 0);
                }
                break;
            case "sellcurrency":
                // The sell side mirrors the buy side: sellamount, sellmarket and the row 1 grid
                // amount are cleared.
                this.getModel().setValue("sellamount", null);
                this.getModel().setValue("sellmarket", null);
                if (EmptyUtil.isNoEmpty(this.getModel().getEntryEntity("entry_bs"))) {
                    this.getModel().setValue("amount_bs", null, 1);
                }
                break;
            case "amount":
                // Mirrors amount into bizrestamt on every change, including changes made by the
                // amount helpers below.
                this.getModel().setValue("bizrestamt", newValue);
                break;
            default:
                break;
        }

    }

    /**
     * Sends an edited grid amount to the header field of its row, then derives the other row from
     * spotrate. A row 0 edit recomputes row 1, and a row 1 edit recomputes row 0.
     */
    private void amountBsChange(int rowIndex, BigDecimal amountBs) {
        BigDecimal spotrate = (BigDecimal) this.getModel().getValue("spotrate");
        if (rowIndex == 0) {
            this.getModel().setValue("amount", amountBs);
            this.setSecondAmt(spotrate);
        } else {
            this.getModel().setValue("sellamount", amountBs);
            this.setFirstAmt(spotrate);
        }
    }

    /**
     * Derives row 0 from row 1, the inverse of setSecondAmt. When the pair matches fxquote, row 1
     * is divided by the rate; otherwise it is multiplied. Example with a matching pair, row 1 =
     * 710 and rate 7.1: row 0 = 100.000000. Nothing is written when the grid is empty or when the
     * rate or row 1 amount is empty.
     */
    private void setFirstAmt(BigDecimal spotRate) {
        if (EmptyUtil.isNoEmpty(this.getModel().getEntryEntity("entry_bs"))) {
            BigDecimal amtSecondRow = (BigDecimal) this.getModel().getValue("amount_bs", 1);
            if (!EmptyUtil.isAnyoneEmpty(new Object[]{spotRate, amtSecondRow})) {
                BigDecimal amtFirstRow;
                if (this.isSameFX()) {
                    // divide uses scale 6, rounded half-up.
                    amtFirstRow = EmptyUtil.isEmpty(spotRate) ? BigDecimal.ZERO : amtSecondRow.divide(spotRate, 6, BigDecimal.ROUND_HALF_UP);
                } else {
                    amtFirstRow = amtSecondRow.multiply(spotRate);
                }

                // Writes row 0 without an event, so only the header amount change fires, and that
                // in turn updates bizrestamt.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "amount_bs", amtFirstRow, 0);
                this.getModel().setValue("amount", amtFirstRow);
            }
        }

    }

    /**
     * Runs after a spotrate change and after a row 0 edit. For a pair matching fxquote, row 1 =
     * row 0 × rate; otherwise row 1 = row 0 ÷ rate. Example: row 0 = 1000 and rate 7.1 give 7100
     * for a matching pair and 140.845070 otherwise. Nothing happens if the grid, the row 0 amount
     * or the rate is empty.
     */
    private void setSecondAmt(BigDecimal spotRate) {
        if (EmptyUtil.isNoEmpty(this.getModel().getEntryEntity("entry_bs"))) {
            BigDecimal amtFirstRow = (BigDecimal) this.getModel().getValue("amount_bs", 0);
            if (!EmptyUtil.isAnyoneEmpty(new Object[]{amtFirstRow, spotRate})) {
                BigDecimal amtSecondRow;
                if (this.isSameFX()) {
                    amtSecondRow = amtFirstRow.multiply(spotRate);
                } else {
                    amtSecondRow = EmptyUtil.isEmpty(spotRate) ? BigDecimal.ZERO : amtFirstRow.divide(spotRate, 6, BigDecimal.ROUND_HALF_UP);
                }

                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "amount_bs", amtSecondRow, 1);
                this.getModel().setValue("sellamount", amtSecondRow);
                // Refreshes the grid explicitly, because row 1 was written without an event.
                this.getView().updateView("entry_bs");
            }
        }

    }

    /**
     * Clears biztype if direction, pair or org is missing. Otherwise the org's enabled
     * tbd_excurrency record lists its base currencies, and biztype depends on which side of the
     * pair holds one.
     */
    private void setBiztype() {
        String dir = (String) this.getModel().getValue("tradedirect");
        String pair = (String) this.getModel().getValue("pair");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (EmptyUtil.isAnyoneEmpty(new Object[]{dir, pair, org})) {
            this.getModel().setValue("biztype", null);
        } else {
            DynamicObject sellCurrency = (DynamicObject) this.getModel().getValue("sellcurrency");
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            Long orgId = org.getLong("id");
            QFilter filter_org = new QFilter("org", "=", orgId);
            QFilter filter_enable = new QFilter("enable", "=", '1');
            DynamicObject exCurrencyConfig = TmcDataServiceHelper.loadSingle("tbd_excurrency", "excurrency", new QFilter[]{filter_org, filter_enable});
            if (EmptyUtil.isEmpty(exCurrencyConfig)) {
                this.getModel().setValue("biztype", null);
                this.getView().showErrorNotification(ResManager.loadKDString("当前组织没有配置外汇交易本位币，无法获取业务类型。", "OrgWithoutExCurrencyConfig", "tmc-tm-formplugin", new Object[0]));
                return;
            }

            // Each loop checks one side of the pair against the multi-value excurrency list by id,
            // stopping at the first match.
            DynamicObjectCollection exCurrencyCol = exCurrencyConfig.getDynamicObjectCollection("excurrency");
            boolean isContainSell = false;
            for (DynamicObject oneCurrency : exCurrencyCol) {
                if (sellCurrency.getLong("id") == oneCurrency.getDynamicObject("fbasedataid").getLong("id")) {
                    isContainSell = true;
                    break;
                }
            }

            boolean isContainBuy = false;
            for (DynamicObject oneCurrency : exCurrencyCol) {
                if (currency.getLong("id") == oneCurrency.getDynamicObject("fbasedataid").getLong("id")) {
                    isContainBuy = true;
                    break;
                }
            }

            // If both sides are base currencies, an error is shown and biztype is blanked. A base
            // currency on the sell side of a buy trade, or on the buy side of a sell trade, gives
            // buy; the opposite pairings give sell; no base currency gives diff. Example: pair X/B
            // with base currency B and direction buy sets isContainSell, so biztype is buy.
            if (isContainBuy && isContainSell) {
                this.getModel().setValue("biztype", "");
                this.getView().showErrorNotification(ResManager.loadKDString("货币对选择错误（选择的两币种均为外汇交易本位币），请重新选择。", "ForexBsInfoEdit_0", "tmc-tm-formplugin", new Object[0]));
            } else if (isContainSell && TradeDirectionEnum.buy.getValue().equals(dir) || isContainBuy && TradeDirectionEnum.sell.getValue().equals(dir)) {
                this.getModel().setValue("biztype", "buy");
            } else if (isContainSell && TradeDirectionEnum.sell.getValue().equals(dir) || isContainBuy && TradeDirectionEnum.buy.getValue().equals(dir)) {
                this.getModel().setValue("biztype", "sell");
            } else {
                this.getModel().setValue("biztype", "diff");
            }
        }

    }


    /**
     * Returns true only when pair and fxquote are both filled and their texts are equal, such as
     * "A/B" and "A/B". "B/A" or an empty fxquote gives false, which swaps multiply and divide in
     * setFirstAmt and setSecondAmt.
     */
    private boolean isSameFX() {
        String pair = (String) this.getModel().getValue("pair");
        String fxquote = (String) this.getModel().getValue("fxquote");
        return !EmptyUtil.isAnyoneEmpty(new Object[]{pair, fxquote}) && pair.equals(fxquote);
    }

}
