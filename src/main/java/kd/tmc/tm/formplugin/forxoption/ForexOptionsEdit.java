/*
 * Drives a forex option trade bill form by keeping a two-row buy/sell entry (entry_bs) in step
 * with header fields such as pair, currencies, amounts and markets. It also fetches a rate from
 * the price rule's forex quote and derives biztype from the org's configured base currencies. The
 * pair is picked through a button that opens a currency list, filtered by any linked inquiry note.
 * closedCallBack then writes currency, sellcurrency and pair in that order, and the pair change
 * handler refreshes the quote and rebuilds the entry. Row 0 always mirrors
 * currency/amount/buymarket and row 1 mirrors sellcurrency/sellamount/sellmarket. Amounts edited
 * in one row are converted into the other row by the rate and copied back to the header, with
 * several writes made without change events so handlers do not re-enter each other.
 */
package kd.tmc.tm.formplugin.forxoption;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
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
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.common.enums.CombReqNoteEnum;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.helper.ForexHelper;
import kd.tmc.tm.common.helper.ForexOptionsHelper;
import kd.tmc.tm.common.resource.TeBizResource;
import kd.tmc.tm.formplugin.trade.AbstractTradeBillEdit;

public class ForexOptionsEdit extends AbstractTradeBillEdit implements BeforeF7SelectListener, ClickListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The pair field is a text field with a button, so clicks go to beforeClick and click
        // rather than to an F7 list; only settlecurrency and market_bs use F7 filtering.
        TextEdit pair = this.getView().getControl("pair");
        pair.addButtonClickListener(this);
        BasedataEdit settleCurrency = this.getView().getControl("settlecurrency");
        settleCurrency.addBeforeF7SelectListener(this);
        BasedataEdit market = this.getView().getControl("market_bs");
        market.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The entry rows are rebuilt from header values every time the form binds; because
        // buildEntryBS ends by resetting the data-changed flag, opening a bill does not mark it as
        // modified.
        super.beforeBindData(e);
        //只要打开编辑，就生成分录，不然显示不出来
        buildEntryBS();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Settlement currency becomes mandatory only for non-deliverable options and optional for
        // deliverable ones; any other delivery way leaves the current must-input mark as it was.
        setSettleCurrencyMustInput();
        //卖出金额为空时计算分录金额
        if (EmptyUtil.isEmpty(this.getModel().getValue("sellamount"))) {
            // Row 0 is treated as the edited row, so row 1 is recomputed from row 0 and both are
            // copied to the header, which fills sellamount.
            calAmountBS(0);
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A copied bill recomputes biztype from the current org's base currency configuration,
        // overwriting the copied value.
        setBiztype();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        Object newValue;
        Object oldValue;
        // Only the first change in the set is read; rowIndex matters only for entry fields such as
        // amount_bs and market_bs.
        ChangeData chgData = args.getChangeSet()[0];
        int rowIndex = chgData.getRowIndex();
        newValue = chgData.getNewValue();
        oldValue = chgData.getOldValue();
        switch (propName) {
            case "deliveryway":
                setSettleCurrencyMustInput();
                // For non-deliverable options the settlement currency follows the sell currency of
                // the pair.
                if (DeliveryWayEnum.non_deliverable.getValue().equals(this.getModel().getValue("deliveryway"))) {
                    this.getModel().setValue("settlecurrency", this.getModel().getValue("sellcurrency"));
                }
                break;
            case "pair":
                // When the bill has a source bill, a pair change flips call to put and put to
                // call, written without events so the tradetype case does not also run.
                if(EmptyUtil.isNoEmpty(this.getModel().getValue("sourcebillid"))){
                    if("call".equals(this.getModel().getValue("tradetype"))){
                        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), "tradetype", "put");
                    }else if("put".equals(this.getModel().getValue("tradetype"))){
                        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), "tradetype", "call");
                    }
                }

                //如果不是两两反转(修改货币对的顺序)的货币对，之前分录上的金额将没有意义，需要清空
                boolean isReversalPair = ForexHelper.isReversalPair(newValue, oldValue);
                // Example: if the helper treats the new pair as the old two currencies in reversed
                // order, the amounts already swapped in closedCallBack are kept; any other pair
                // change zeroes both entry amounts.
                if(!isReversalPair) {
                    clearAmountBS();
                }
                //若货币对变更且交割方式为无本金交割，则清算货币随之修改
                if (DeliveryWayEnum.non_deliverable.getValue().equals(this.getModel().getValue("deliveryway"))){
                    this.getModel().setValue("settlecurrency", this.getModel().getValue("sellcurrency"));
                }else {
                    // For deliverable or other delivery ways the settlement currency is cleared
                    // and must be chosen again from the new pair's currencies.
                    this.getModel().setValue("settlecurrency", null);
                }
                //非两两反转时重新获取外汇报价
                if(!isReversalPair) {
                    dealForexQuoteInfo();
                }

                // The entry is rebuilt after the quote so its rows pick up the currency,
                // sellcurrency, amounts and markets written before pair was set.
                buildEntryBS();
                setBiztype();
                break;
            case "tradetype":
            case "tradedirect":
                // Direction and option type decide which side of the quote is used and which entry
                // row is buy or sell, so the rate, the rows and biztype are all recomputed.
                dealForexQuoteInfo();
                buildEntryBS();
                setBiztype();
                // buildEntryBS has just reset the data-changed flag, so it has to be set again
                // here.
                this.getModel().setDataChanged(true); //激活保存按钮
                break;
            case "pricerule":
            case "bizdate":
            case "settledate":
            case "adjustsettledate":
                // These fields only affect which quote is fetched; the rate written by
                // dealForexQuoteInfo then fires the exchangerate case, which recalculates the
                // entry amounts from row 0.
                dealForexQuoteInfo();
                break;
            case "sellcurrency":
                setPremiumCurrency();
                break;
            case "premiumcurrency":
                // A new premium currency invalidates the premium amount and the paying bank
                // account, so both are reset.
                this.getModel().setValue("premium", BigDecimal.ZERO);
                this.getModel().setValue("paybankacct", null);
                break;
            case "currency_bs":
                // Changing either entry currency makes both entry amounts meaningless, so both
                // rows are zeroed.
                clearAmountBS();
                break;
            case "amount_bs":
                // An edited entry amount is converted into the other row; the counterpart is
                // written without events, so this case does not run again for it.
                calAmountBS(rowIndex);
                break;
            case "market_bs":
                // Row 0 is always the header's buy side and row 1 the sell side, matching how
                // buildEntryBS fills market_bs.
                if (rowIndex == 0) {
                    this.getModel().setValue("buymarket", newValue);//同步买市场
                } else {
                    this.getModel().setValue("sellmarket", newValue);//同步卖市场
                }
                break;
            case "exchangerate":
                // A new rate is applied as if row 0 had been edited, so row 1 is recomputed from
                // it.
                calAmountBS(0);
                break;
            case "amount":
                // The header amount also seeds bizrestamt, including when calAmountBS copies row 0
                // back.
                this.getModel().setValue("bizrestamt", newValue);
                break;
        }
    }

    /**
     * Toggles the must-input mark on settlecurrency from deliveryway; an empty or unrecognised
     * delivery way leaves the mark unchanged.
     */
    private void setSettleCurrencyMustInput() {
        String deliveryWay = (String) this.getModel().getValue("deliveryway");
        if (DeliveryWayEnum.deliverable.getValue().equals(deliveryWay)) {
            TmcViewInputHelper.registerMustInput(this.getView(), false, "settlecurrency");
        } else if (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)) {
            TmcViewInputHelper.registerMustInput(this.getView(), true, "settlecurrency");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        switch (key) {
            case "settlecurrency":
                setSettleCurrencyFilter(evt);
                break;
            case "market_bs":
                setMarketFilter(evt);
                break;
        }
    }

    /**
     * Limits the settlement currency lookup to the two currency numbers in the pair, e.g.
     * "USD/CNY" gives the filter number in [USD, CNY]; an empty pair string cancels the lookup and
     * flags pair as required instead.
     */
    private void setSettleCurrencyFilter(BeforeF7SelectEvent evt) {
        String currencyPair = (String) this.getModel().getValue("pair");
        if ("".equals(currencyPair)) {
            TmcViewInputHelper.checkMustInput(getView(), this.getModel(), false, "pair");
            evt.setCancel(true);
        } else {
            List<String> pairs = Arrays.asList(currencyPair.split("/"));
            QFilter qFilter = new QFilter("number", "in", pairs);
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    private void setMarketFilter(BeforeF7SelectEvent evt) {
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency_bs");
        // Markets are filtered by the currency in currency_bs; when it has no value the lookup
        // stays unfiltered.
        if (EmptyUtil.isNoEmpty(currency)) {
            QFilter qFilter = new QFilter("currency.id", "=", currency.getPkValue());
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * 实时获取外汇报价
     */
    private void dealForexQuoteInfo() {
        // A missing price rule, pair or settlement date clears fxquote and sets the rate to zero.
        DynamicObject priceRule = (DynamicObject) this.getModel().getValue("pricerule");
        String pair = (String) this.getModel().getValue("pair");
        Date settleDate = (Date) this.getModel().getValue("settledate");
        if(EmptyUtil.isAnyoneEmpty(priceRule, pair, settleDate)) {
            this.getModel().setValue("fxquote", null);
            this.getModel().setValue("exchangerate", BigDecimal.ZERO);
            return;
        }
        Date bizdate;
        ForexQuoteInfo info;
        // A price rule without a forex quote only shows an error; fxquote and exchangerate keep
        // their previous values.
        if (EmptyUtil.isEmpty(priceRule.getDynamicObject("forexquote"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("该定价规则没有设置外汇报价。", "PriceRuleWithoutFX", "tmc-tm-formplugin"));
            return;
        }
        bizdate = (Date) this.getModel().getValue("bizdate");
        Long fqId = priceRule.getDynamicObject("forexquote").getLong("id");
        //取外汇报价（支持二次开发扩展）
        info = ForexHelper.queryFQAndSupportSecondDev(fqId, pair, bizdate, settleDate);
        // When the returned quote direction equals the stored fxquote and no buy, sell or middle
        // price came back, the stored rate is kept rather than overwritten with empty values.
        if(info.getFxquote().equals(this.getModel().getValue("fxquote")) && EmptyUtil.isEmpty(info.getBuyPrice()) && EmptyUtil.isEmpty(info.getSellPrice()) && EmptyUtil.isEmpty(info.getMiddleprice())) {
            return;
        }
        String forexQuote = info.getFxquote();
        this.getModel().setValue("fxquote", forexQuote);

        // fxquote is stored before direction and type are checked, so a bill without them still
        // records the quote direction.
        String dir = (String)this.getModel().getValue("tradedirect");
        String tradeType = (String)this.getModel().getValue("tradetype");
        if(EmptyUtil.isAnyoneEmpty(dir, tradeType)){
            return;
        }
        BigDecimal exRate;
        // Picks the sell or buy price. Example: pair USD/CNY quoted as USD/CNY with a combination
        // matched by callAndBuyORPutAndsell takes the sell price; the same combination on a pair
        // quoted the other way round takes the buy price.
        if ((pair.equals(forexQuote) && ForexOptionsHelper.callAndBuyORPutAndsell(dir, tradeType)) || !pair.equals(forexQuote) && ForexOptionsHelper.callAndSellORPutAndBuy(dir, tradeType)) {
            exRate = info.getSellPrice();
        } else {
            exRate = info.getBuyPrice();
        }
        this.getModel().setValue("exchangerate",exRate);
    }

    /**
     * Derives biztype from which side of the pair is an enabled base currency of the org. Example:
     * with CNY as base currency and pair USD/CNY, a combination matched by callAndSellORPutAndBuy
     * gives sell, and one matched by callAndBuyORPutAndsell gives buy; when no branch matches,
     * e.g. neither currency is a base currency, it is diff.
     */
    private void setBiztype() {
        String dir = (String) this.getModel().getValue("tradedirect");
        String pair = (String) this.getModel().getValue("pair");
        String tradeType = (String) this.getModel().getValue("tradetype");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (EmptyUtil.isAnyoneEmpty(dir, pair, tradeType, org)) {
            this.getModel().setValue("biztype", null);
            return;
        }
        Long orgId = org.getLong("id");
        QFilter filter_org = new QFilter("org", "=", orgId);
        QFilter filter_enable = new QFilter("enable", "=", '1');
        // Only the excurrency collection is loaded; its fbasedataid entries supply the base
        // currency numbers compared with the pair below.
        DynamicObject exCurrencyConfig = TmcDataServiceHelper.loadSingle("tbd_excurrency", "excurrency", new QFilter[]{filter_org, filter_enable});
        if (EmptyUtil.isEmpty(exCurrencyConfig)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前组织没有配置外汇交易本位币，无法获取业务类型。", "OrgWithoutExCurrencyConfig", "tmc-tm-formplugin"));
            return;
        }
        DynamicObjectCollection exCurrencyCol = exCurrencyConfig.getDynamicObjectCollection("excurrency");
        Set<String> numberSet = exCurrencyCol.stream().map(s -> s.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toSet());
        // Index 0 is the buy currency number and index 1 the sell currency number, in the order
        // closedCallBack builds the pair.
        String[] split = pair.split("/");
        if (numberSet.contains(split[0]) && numberSet.contains(split[1])) {
            // biztype is set to an empty string rather than null here, and the user has to pick
            // another pair.
            this.getModel().setValue("biztype", "");
            this.getView().showErrorNotification(ResManager.loadKDString("货币对选择错误（选择的两币种均为外汇交易本位币），请重新选择。", "ForexBsInfoEdit_0", "tmc-tm-formplugin"));
            return;
        }
        if ((numberSet.contains(split[0]) && ForexOptionsHelper.callAndBuyORPutAndsell(dir, tradeType))
                || (numberSet.contains(split[1]) && ForexOptionsHelper.callAndSellORPutAndBuy(dir, tradeType))) {
            this.getModel().setValue("biztype", "sell");
        } else if ((numberSet.contains(split[0]) && ForexOptionsHelper.callAndSellORPutAndBuy(dir, tradeType))
                || (numberSet.contains(split[1]) && ForexOptionsHelper.callAndBuyORPutAndsell(dir, tradeType))) {
            this.getModel().setValue("biztype", "buy");
        } else {
            this.getModel().setValue("biztype", "diff");
        }

    }

    /**
     * The premium currency follows the sell currency whenever that is set to a value, which also
     * fires the premiumcurrency case; clearing the sell currency leaves it as is.
     */
    private void setPremiumCurrency(){
        DynamicObject sellCurrency = (DynamicObject)this.getModel().getValue("sellcurrency");
        if(EmptyUtil.isNoEmpty(sellCurrency)){
            this.getModel().setValue("premiumcurrency",sellCurrency.getPkValue());
        }
    }

    /**
     * 构建买卖分录
     */
    private void buildEntryBS(){
        // Rebuilds entry_bs from scratch on every call: a missing pair, direction or type leaves
        // it empty, and a missing pair also clears the header currencies, amounts and markets.
        String pair = (String) this.getModel().getValue("pair");
        String dir = (String)this.getModel().getValue("tradedirect");
        String tradeType = (String)this.getModel().getValue("tradetype");
        if(EmptyUtil.isAnyoneEmpty(pair, dir, tradeType)){
            this.getModel().deleteEntryData("entry_bs");
            if(EmptyUtil.isEmpty(pair)){
                this.getModel().setValue("currency", null);
                this.getModel().setValue("sellcurrency", null);
                this.getModel().setValue("amount", BigDecimal.ZERO);
                this.getModel().setValue("sellamount", BigDecimal.ZERO);
                this.getModel().setValue("buymarket", null);
                this.getModel().setValue("sellmarket", null);
            }
        } else {
            this.getModel().deleteEntryData("entry_bs");
            // Always exactly two rows; only direct_bs flips with the option combination, while row
            // 0 keeps the header buy side and row 1 the sell side.
            this.getModel().batchCreateNewEntryRow("entry_bs", 2);
            if(ForexOptionsHelper.callAndBuyORPutAndsell(dir,tradeType)) {
                this.getModel().setValue("direct_bs", "buy", 0);
                this.getModel().setValue("direct_bs", "sell", 1);
            } else {
                this.getModel().setValue("direct_bs", "sell", 0);
                this.getModel().setValue("direct_bs", "buy", 1);
            }
            // Amounts are written after the currency and market rows and without events, because a
            // currency_bs change zeroes both amounts and an amount_bs change would start a
            // conversion.
            this.getModel().setValue("currency_bs", this.getModel().getValue("currency"), 0);
            this.getModel().setValue("currency_bs", this.getModel().getValue("sellcurrency"), 1);
            this.getModel().setValue("market_bs", this.getModel().getValue("buymarket"), 0);
            this.getModel().setValue("market_bs", this.getModel().getValue("sellmarket"), 1);
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), "amount_bs",this.getModel().getValue("amount"),0);
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), "amount_bs", this.getModel().getValue("sellamount"),1);
        }
        this.getView().updateView("entry_bs");
        // Rebuilding rows is not treated as a user edit; callers that need the save button active
        // set the flag again afterwards.
        this.getModel().setDataChanged(false);//重置数据变更标记
    }

    private void clearAmountBS(){
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entry_bs");
        // Acts only when both rows exist, so an emptied entry is left alone.
        if (entryEntity.size() > 1) {
            this.getModel().setValue("amount_bs", BigDecimal.ZERO, 0);
            this.getModel().setValue("amount_bs", BigDecimal.ZERO, 1);
        }
    }

    /**
     * 计算买卖分录金额
     * @param rowIndex 当前编辑分录行
     */
    private void calAmountBS(int rowIndex){
        String pair = (String) this.getModel().getValue("pair");
        String fxquote = (String) this.getModel().getValue("fxquote");
        BigDecimal exchangeRate = (BigDecimal) this.getModel().getValue("exchangerate");
        // Nothing is converted without a pair, quote direction and rate, or when the edited row
        // has no amount.
        if(EmptyUtil.isAnyoneEmpty(pair,fxquote,exchangeRate)){
            return;
        }
        BigDecimal changeAmt = (BigDecimal) this.getModel().getValue("amount_bs", rowIndex);
        if(changeAmt != null){
            int setIndex = rowIndex==0 ? 1 : 0; //受影响分录
            //根据货币对与报价方向决定乘或除汇率
            if((pair.equals(fxquote) && rowIndex==0) || (!pair.equals(fxquote) && rowIndex==1)) {
                // The product is not rounded; its scale is the sum of the amount's and the rate's
                // scales.
                BigDecimal calMultiply = changeAmt.multiply(exchangeRate);
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), "amount_bs", calMultiply, setIndex);
            } else {
                //保留6位小数，小数点后第7位四舍五入
                BigDecimal calDivide = changeAmt.divide(exchangeRate, 6, RoundingMode.HALF_UP);
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), "amount_bs", calDivide, setIndex);
            }
            //同步单据头的金额
            this.getModel().setValue("amount", this.getModel().getValue("amount_bs", 0));
            // Rows 0 and 1 are copied back to amount and sellamount with events, so the amount
            // case also refreshes bizrestamt.
            this.getModel().setValue("sellamount", this.getModel().getValue("amount_bs", 1));
            this.getView().updateView("entry_bs");
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // The pair button is blocked until an org is chosen, since the selection callback reads
        // the org's base currency configuration.
        if (((Control)evt.getSource()).getKey().equals("pair")){
            if(EmptyUtil.isEmpty(this.getModel().getValue("org"))){
                evt.setCancel(true);
                this.getView().showTipNotification(tipMsgFirstInputOf("org"));
            }
        }
    }
    /**
     * Builds the "enter this first" tip from the property's localized display name.
     */
    private String tipMsgFirstInputOf(String propName) {
        IDataEntityProperty prop = this.getModel().getProperty(propName);
        return TeBizResource.tipMsgFirstInputOf(prop.getDisplayName().getLocaleValue());
    }

    @Override
    public void click(EventObject e) {
        if (((Control)e.getSource()).getKey().equals("pair")){
            // Opens a multi-select currency list whose chosen rows come back to closedCallBack
            // under the action id selectPair.
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("bd_currency_tc", true);
            showParameter.setCloseCallBack(new CloseCallBack(this, "selectPair"));
            showParameter.setShowTitle(false);
            showParameter.setCustomParam("billFormId", "bd_currency_tc");
            QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE);
            String noteno = (String)this.getModel().getValue("reqnoteno");
            if (EmptyUtil.isNoEmpty(this.getModel().getValue("pair"))){                          /* 货币对非空 */
                DynamicObject buyCurrency = (DynamicObject)this.getModel().getValue("currency"); /* 买币别 */
                DynamicObject sellCurrency = (DynamicObject)this.getModel().getValue("sellcurrency");  /* 卖币别 */
                // With a linked inquiry note the list is limited to the two current currencies;
                // without one they are only preselected.
                if (EmptyUtil.isNoEmpty(noteno)){                                                   /* 关联了询价单 */
                    qFilter.and("id", "in", new Long[] {buyCurrency.getLong("id"), sellCurrency.getLong("id")});
                }
                showParameter.setSelectedRows(new Object[] {buyCurrency.getLong("id"), sellCurrency.getLong("id")});
            }else{                                                                          /* 未选择币对 */
                if (EmptyUtil.isNoEmpty(noteno)){                                           /* 关联了询价单 */
                    // With no pair yet and a linked inquiry note, the two currencies are read from
                    // the source note's option entry row, matched by bill number and entry row id.
                    Object sourceBillId = this.getModel().getValue("sourcebillid");         /* 源单ID */
                    String source = (String)this.getModel().getValue("source");             /* 来源 */
                    String buyCurrencyProp = "optionsinfo.opcurrin";                            /* 询价币买 */
                    String sellCurrencyProp = "optionsinfo.opcurrout";                          /* 询价币卖 */
                    String entryRowIdProp = "optionsinfo.id";                                  /* 头寸分录ID */
                    String sourceEntityNum = "tm_reqnote";                                      /* 询价单实体 */
                    // Sources starting with combreqnote read the combined inquiry note instead,
                    // using the entry and field names from CombReqNoteEnum.OPTIONS.
                    if (source.startsWith("combreqnote")){                                      /* 来源于组合询价单 */
                        buyCurrencyProp = CombReqNoteEnum.OPTIONS.getEntryName()+"."+CombReqNoteEnum.OPTIONS.getEntryBuyCurrName();
                        sellCurrencyProp = CombReqNoteEnum.OPTIONS.getEntryName()+"."+CombReqNoteEnum.OPTIONS.getEntrySellCurrName();
                        entryRowIdProp = CombReqNoteEnum.OPTIONS.getEntryName()+".id";
                        sourceEntityNum = "tm_combreqnote";
                    }
                    DynamicObject sourceBill = QueryServiceHelper.queryOne(sourceEntityNum, buyCurrencyProp+","+sellCurrencyProp
                        ,new QFilter("billno", "=", noteno).and(entryRowIdProp, "=", sourceBillId).toArray());
                    // If the source row or either currency is missing, only the enable filter
                    // applies.
                    if (sourceBill != null && sourceBill.get(buyCurrencyProp) != null && sourceBill.get(sellCurrencyProp) != null){
                        qFilter.and("id", "in", new Object[] {sourceBill.get(buyCurrencyProp), sourceBill.get(sellCurrencyProp)});
                    }
                }
            }
            // The filter is added to the list's existing filters, so only enabled currencies are
            // offered.
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
            this.getView().showForm(showParameter);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if ("selectPair".equals(event.getActionId())){
            ListSelectedRowCollection data = (ListSelectedRowCollection) event.getReturnData();
            if (EmptyUtil.isNoEmpty(data) && data.size() > 1){
                // The first returned row becomes the buy currency and the second the sell
                // currency; a pick of fewer than two rows changes nothing.
                Object buyCurrencyId = data.get(0).getPrimaryKeyValue();
                Object sellCurrencyId = data.get(1).getPrimaryKeyValue();
                Long orgId = ((DynamicObject)this.getModel().getValue("org")).getLong("id");
                Set<Long> exCurrency = ForexHelper.getExCurrency(orgId);
                // With no base currency configuration, or when both chosen currencies are base
                // currencies, the selection is rejected and the bill stays unchanged.
                if(!EmptyUtil.isNoEmpty(exCurrency)){   // 没有配置
                    this.getView().showErrorNotification(ResManager.loadKDString("当前组织没有配置外汇交易本位币，无法获取业务类型。", "OrgWithoutExCurrencyConfig",
                        "tmc-tm-formplugin"));
                    return;
                }else if(exCurrency.contains(buyCurrencyId) && exCurrency.contains(sellCurrencyId)){
                    this.getView().showErrorNotification(ResManager.loadKDString("货币对选择错误（选择的两币种均为外汇交易本位币），请重新选择。", "ForexBsInfoEdit_0",
                        "tmc-tm-formplugin"));
                    return;
                }
                DynamicObject buyCurrency = TmcDataServiceHelper.loadSingleFromCache(buyCurrencyId, "bd_currency");
                DynamicObject sellCurrency = TmcDataServiceHelper.loadSingleFromCache(sellCurrencyId, "bd_currency");
                // The pair text is buy number, slash, sell number, e.g. USD and CNY give
                // "USD/CNY", which setSettleCurrencyFilter and setBiztype later split on "/".
                String pair = buyCurrency.getString("number") + "/" + sellCurrency.getString("number");
                //获取货币对对应的外汇报价和报价汇率
                DynamicObject priceRule = (DynamicObject)this.getModel().getValue("pricerule");
                // A price rule without a forex quote aborts the selection, while a missing price
                // rule only shows a tip and the selection goes on.
                if(EmptyUtil.isNoEmpty(priceRule)){
                    if (EmptyUtil.isEmpty(priceRule.getDynamicObject("forexquote"))) {
                        this.getView().showErrorNotification(ResManager.loadKDString("该定价规则没有设置外汇报价。", "PriceRuleWithoutFX", "tmc-tm-formplugin"));
                        return;
                    }
                    Long fqId = priceRule.getDynamicObject("forexquote").getLong("id");
                    MarketDataServiceHelper.getForexQuoteInfo(fqId, pair, null, TcDateUtils.getCurrentDate());
                }else {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写定价规则获取外汇报价方式。", "PriceRuleIsNull", "tmc-tm-formplugin"));
                }
                //货币对反转时保留原金额并互换
                BigDecimal oldLeftCurrencyAmount=BigDecimal.ZERO, oldRightCurrencyAmount=BigDecimal.ZERO;
                DynamicObject oldLeftCurrency = (DynamicObject)this.getModel().getValue("currency");
                DynamicObject oldRightCurrency = (DynamicObject)this.getModel().getValue("sellcurrency");

                // Amounts are captured only when the new pair is the old one reversed, e.g. old
                // currency CNY and sellcurrency USD becoming buy USD and sell CNY.
                if(!EmptyUtil.isAnyoneEmpty(oldLeftCurrency,oldRightCurrency,this.getModel().getValue("amount"),this.getModel().getValue("sellamount"))
                    && oldRightCurrency.getLong("id") == (Long) buyCurrencyId && oldLeftCurrency.getLong("id") == (Long) sellCurrencyId){
                    oldLeftCurrencyAmount = (BigDecimal) this.getModel().getValue("amount");
                    oldRightCurrencyAmount = (BigDecimal) this.getModel().getValue("sellamount");
                }

                // Currencies are written before pair so that buildEntryBS, run by the pair case,
                // copies the new currencies into the rows; calculatecurrency follows the sell
                // currency.
                this.getModel().setValue("currency", buyCurrencyId);
                this.getModel().setValue("sellcurrency", sellCurrencyId);
                this.getModel().setValue("calculatecurrency", sellCurrencyId);

                // Example: old amount 100 CNY and sellamount 14 USD become amount 14 and
                // sellamount 100 under the reversed pair, so each value stays with its currency.
                if(!EmptyUtil.isAnyoneEmpty(oldRightCurrencyAmount,oldLeftCurrencyAmount)){
                    this.getModel().setValue("amount", oldRightCurrencyAmount);
                    this.getModel().setValue("sellamount", oldLeftCurrencyAmount);
                }

                // Setting pair last fires the pair case, which keeps these swapped amounts for a
                // reversed pair and otherwise clears the entry amounts, refreshes the quote and
                // rebuilds the entry.
                this.getModel().setValue("pair", pair);
            }
        }
    }
}
