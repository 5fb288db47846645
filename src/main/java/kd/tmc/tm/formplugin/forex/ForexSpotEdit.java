/*
 * Edit form for a forex spot deal. It re-queries the price rule's forex quote and sets fxquote and
 * spotrate whenever bizdate, settledate, pricerule, tradedirect or pair changes. When the bill has
 * a source bill, a pair change also flips tradedirect between buy and sell. A pair change that
 * ForexHelper.isReversalPair reports as a reversal skips the re-query.
 */
package kd.tmc.tm.formplugin.forex;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.helper.ForexHelper;
import kd.tmc.tm.formplugin.trade.AbstractTradeBillEdit;

public class ForexSpotEdit extends AbstractTradeBillEdit {

    private static Log logger = LogFactory.getLog(ForexSpotEdit.class);

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData changeData = e.getChangeSet()[0];
        String propName = e.getProperty().getName();
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();

        switch(propName) {
            case "bizdate":
            case "settledate":
            case "pricerule":
            case "tradedirect":
                //重新询价并计算即期价格
                this.dealForexQuoteInfo();
                break;
            case "pair":
                //有来源单据时反转交易方向
                if (EmptyUtil.isNoEmpty(getModel().getValue("sourcebillid"))) {
                    // The flip is written without a change event so the tradedirect case does not
                    // query a second time. The pair case queries once below, unless the change is
                    // a reversal.
                    if ("buy".equals(getModel().getValue("tradedirect"))) {
                        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "tradedirect", "sell");
                    } else if ("sell".equals(getModel().getValue("tradedirect"))){
                        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "tradedirect", "buy");
                    }
                }
                boolean isReversalPair = ForexHelper.isReversalPair(newValue, oldValue);
                //仅调换币种顺序时不重新询价
                if(!isReversalPair) {
                    this.dealForexQuoteInfo();
                }
        }
    }

    /**
     * A missing rule, pair or settle date clears spotrate. A rule without a forex quote shows an
     * error and leaves both fxquote and spotrate as they were.
     */
    private void dealForexQuoteInfo(){
        //获取价格规则
        DynamicObject priceRule = (DynamicObject) this.getModel().getValue("pricerule");
        //获取外汇对
        String pair = (String) this.getModel().getValue("pair");
        //获取合约交割日期
        Date settleDate = (Date) this.getModel().getValue("settledate");
        //无值时清空即期价格
        if(EmptyUtil.isAnyoneEmpty(priceRule, pair, settleDate)){
            this.getModel().setValue("spotrate", null);
            return;
        }

        //价格规则未设置汇率询价
        if(EmptyUtil.isEmpty(priceRule.getDynamicObject("forexquote"))){
            this.getView().showErrorNotification(ResManager.loadKDString("该定价规则没有设置外汇报价。", "PriceRuleWithoutFX", "tmc-tm-formplugin"));
            return;
        }
        //获取业务日期
        Date bizdate = (Date) this.getModel().getValue("bizdate");
        //获取价格规则上的外汇报价id
        Long fqId = priceRule.getDynamicObject("forexquote").getLong("id");
        //根据外汇报价id、外汇对、业务日期、合约交割日期获取询价（支持二开）
        ForexQuoteInfo info = ForexHelper.queryFQAndSupportSecondDev(fqId, pair, bizdate, settleDate);
        //无汇率不处理
        if(info.getFxquote().equals(this.getModel().getValue("fxquote")) && EmptyUtil.isEmpty(info.getBuyPrice()) && EmptyUtil.isEmpty(info.getSellPrice()) &&  EmptyUtil.isEmpty(info.getMiddleprice())){
            // When the quote direction is unchanged and the buy, sell and middle prices are all
            // empty, the current fxquote and spotrate are kept rather than cleared.
            return;
        }
        //报价货币对
        String forexQuote = info.getFxquote();
        //交易方向
        String dir = (String) this.getModel().getValue("tradedirect");
        //即期价格
        BigDecimal exRate;
        // Buying when the quote matches the pair, or selling against a reversed quote, takes the
        // sell price; every other case takes the buy price. For example, pair A/B quoted as B/A
        // uses the sell price for sell and the buy price for buy. The middle price is never used.
        if(TradeDirectionEnum.buy.getValue().equals(dir) && pair.equals(forexQuote) || TradeDirectionEnum.sell.getValue().equals(dir) && !pair.equals(forexQuote)){
            exRate = info.getSellPrice();
        }else {
            exRate = info.getBuyPrice();
        }
        //设置询价
        this.getModel().setValue("fxquote", forexQuote);
        this.getModel().setValue("spotrate", exRate);
    }

}
