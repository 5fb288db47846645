/*
 * Fills in and checks a forex option bill after an import row is loaded. The inherited header
 * checks run first, then the option date checks, then dealErrorMsgList, then derived values, then
 * credit use. All helpers share one piece of state, the header model, reading and writing fields
 * such as pair, bizdate, settledate and settledelay. The leg grid entry_bs is rebuilt as two rows
 * on every import, and calAmountBS fills the second leg from the first using exchangerate and the
 * quote direction in fxquote.
 */
package kd.tmc.tm.formplugin.forex;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.ForexBizTypeEnum;
import kd.tmc.tm.common.enums.OptionTypeEnum;
import kd.tmc.tm.common.helper.CalendarHelper;
import kd.tmc.tm.common.helper.ForexOptionsHelper;

/**
 * <p>外汇期权导入插件</p>
 */
public class ForexOptionImportPlugin extends ForexSpotImportPlugin {

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // Both check stages add to this one list, so dealErrorMsgList receives every message
        // together before any value is set or credit is used.
        List<String> errorMsgList = new ArrayList<>(10);
        // 校验单据头基础信息，参考ForexSpotImportPlugin
        validate(e, errorMsgList);
        // 期权字段校验
        validate_option(errorMsgList);
        // 执行校验
        dealErrorMsgList(errorMsgList);
        // 设置期权字段的值
        setValue_option();
        // 占用授信
        useCreditLimit();
    }
    /**
     * Only fxquote is stored here, and no rate is chosen. A missing price rule, pair or settle
     * date returns without adding a message.
     */
    @Override
    protected void dealForexQuoteInfo(String entityName, List<String> errorMsgList) {
        //获取价格规则
        DynamicObject priceRule = (DynamicObject) getModel().getValue("pricerule");
        //获取外汇对
        String pair = (String) this.getModel().getValue("pair");
        //获取合约交割日期
        Date settleDate = (Date) this.getModel().getValue("settledate");
        //无值不处理
        if (EmptyUtil.isAnyoneEmpty(priceRule, pair  , settleDate)) {
            return;
        }
        // 价格规则未设置汇率询价
        if (EmptyUtil.isEmpty(priceRule.getDynamicObject("forexquote"))) {
            // The message names the rule by its number, so the user can find the rule that has no
            // forex quote.
            errorMsgList.add(ResManager.loadResFormat("定价规则%s没有设置外汇报价。", "ForexOptionImportPlugin_0", "tmc-tm-formplugin", priceRule.get("number")));
            return;
        }
        //获取业务日期
        Date bizdate = (Date) this.getModel().getValue("bizdate");
        //获取价格规则上的外汇报价id
        Long fqId = priceRule.getDynamicObject("forexquote").getLong("id");
        //根据外汇报价id、外汇对、业务日期、合约交割日期获取询价
        ForexQuoteInfo info = MarketDataServiceHelper.getForexQuoteInfo(fqId, pair, bizdate, settleDate);
        //报价货币对
        String forexQuote = info.getFxquote();
        //设置询价
        this.getModel().setValue("fxquote", forexQuote);
    }

    /**
     * Order matters here: settledelay is set before adjexpiredate and premiumdate use it, and
     * currency and sellcurrency are set before buildEntryBS copies them. The legs must exist
     * before calAmountBS reads amount_bs row 0. Imported values are kept; only an empty
     * adjexpiredate, optiontype, premiumcurrency or premiumdate gets a default.
     */
    private void setValue_option() {
        // 单据头
        // 原金额，原剩余金额
        getModel().setValue("bizrestamt", getModel().getValue("amount"));
        // 标的类型
        this.setValue_finAssetType();
        // 交割方式
        this.setValue_deliveryWay();
        // 交割延期
        this.setValue_settleDelay();
        // 调整到期日
        if (EmptyUtil.isEmpty(getModel().getValue("adjexpiredate"))) {
            // Expiry is adjustsettledate shifted by minus settledelay through the bill's work
            // calendar, so it lands settledelay days before the adjusted settle date.
            Date adjExpireDate = TradeBusinessHelper.callSettleDelayDate(CalendarHelper.get(getModel()), (Date) getModel().getValue("adjustsettledate"), -(Integer) getModel().getValue("settledelay"));
            getModel().setValue("adjexpiredate", adjExpireDate);
        }
        // 期限
        this.setTerm("settledate", "term");
        // 期权类型
        if (EmptyUtil.isEmpty(getModel().getValue("optiontype"))) {
            getModel().setValue("optiontype", OptionTypeEnum.european.getValue());
        }
        // 期权费币种
        if (EmptyUtil.isEmpty(getModel().getValue("premiumcurrency"))) {
            // The premium currency defaults to the part of pair after '/'. For example, pair A/B
            // gives the id of currency B. Pair must contain a slash.
            getModel().setValue("premiumcurrency", getCurrencyByNumber(((String) getModel().getValue("pair")).split("/")[1]).get("id"));
        }
        // 期权费支付日
        if (EmptyUtil.isEmpty(getModel().getValue("premiumdate"))) {
            // The premium date is bizdate shifted forward by settledelay through the same calendar
            // helper.
            Date premiumDate = TradeBusinessHelper.callSettleDelayDate(CalendarHelper.get(getModel()), (Date) getModel().getValue("bizdate"), (Integer) getModel().getValue("settledelay"));
            getModel().setValue("premiumdate", premiumDate);
        }
        // 币种、目标币种
        this.setValue_currency();
        // 构建期权双腿
        this.buildEntryBS();
        // 业务类型
        this.setBizType();
        // 计算期权双腿金额
        this.calAmountBS(0);
    }

    /**
     * Each code in pair must match a currency number in bd_currency for the id reads to work. The
     * left code goes to currency and the right code to sellcurrency.
     */
    private void setValue_currency() {
        String pair = (String) getModel().getValue("pair");
        String[] array = pair.split("/");

        DynamicObject leftCurrency =  QueryServiceHelper.queryOne("bd_currency", "id,number", new QFilter[]{new QFilter("number", "=", array[0])});

        DynamicObject rightCurrency = QueryServiceHelper.queryOne("bd_currency", "id,number", new QFilter[]{new QFilter("number", "=", array[1])});

        getModel().setValue("currency", leftCurrency.get("id"));
        getModel().setValue("sellcurrency", rightCurrency.get("id"));
    }

    /**
     * Settle delay is the working-day count from bizdate to settledate, capped at 2. A count of 5
     * stores 2, and a count of 1 stores 1.
     */
    @Override
    protected void setValue_settleDelay() {
        // 交割延期
        Date bizDate = (Date) getModel().getValue("bizdate");
        DynamicObjectCollection workCalendar = CalendarHelper.get(getModel());
        Date date = (Date) getModel().getValue("settledate");
        // 最大2天
        int diffWorkDays = Math.min(TradeBusinessHelper.callSettleDelayDay(workCalendar, bizDate, date), 2);
        getModel().setValue("settledelay", diffWorkDays);
    }

    /**
     * Leg 0 becomes amount and leg 1 becomes sellamount. When pair equals fxquote, leg 1 is leg 0
     * times the rate; otherwise leg 1 is leg 0 divided by the rate at 6 decimals, half up. With a
     * rate of 7 and leg 0 of 100, leg 1 is 700 when the quote matches the pair and 14.285714 when
     * it is reversed. Nothing happens if pair, fxquote or the rate is missing, or if the source
     * leg is empty.
     */
    private void calAmountBS(int rowIndex) {
        // 计算期权双腿金额
        String pair = (String) getModel().getValue("pair");
        String fxQuote = (String) getModel().getValue("fxquote");
        BigDecimal exchangeRate = (BigDecimal) getModel().getValue("exchangerate");
        if (EmptyUtil.isAnyoneEmpty(pair, fxQuote, exchangeRate)) {
            return;
        }
        BigDecimal changeAmt = (BigDecimal) getModel().getValue("amount_bs", rowIndex);
        if (changeAmt != null) {
            int setIndex = rowIndex == 0 ? 1 : 0;
            boolean equal = pair.equals(fxQuote);
            if ((equal && rowIndex == 0) || (!equal && rowIndex == 1)) {
                BigDecimal calMultiply = changeAmt.multiply(exchangeRate);
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "amount_bs", calMultiply, setIndex);
            } else {
                BigDecimal calDivide = changeAmt.divide(exchangeRate, 6, RoundingMode.HALF_UP);
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "amount_bs", calDivide, setIndex);
            }
            getModel().setValue("amount", getModel().getValue("amount_bs", 0));
            getModel().setValue("sellamount", getModel().getValue("amount_bs", 1));
        }
    }

    /**
     * A configured left currency with call-buy or put-sell gives sell, and so does a configured
     * right currency with call-sell or put-buy. The mirror cases give buy, and anything else gives
     * diff.
     */
    private void setBizType() {
        String dir = (String) getModel().getValue("tradedirect");
        String pair = (String) getModel().getValue("pair");
        String tradeType = (String) getModel().getValue("tradetype");
        // 业务类型
        Long orgId = ((DynamicObject) getModel().getValue("org")).getLong("id");

        // org is read before this return, so it must be set even in unit tests, where biztype is
        // left unset.
        if (isUnitTest()) {
            return;
        }

        DynamicObject exCurrencyConfig = getExCurrency(orgId);
        DynamicObjectCollection exCurrencyCol = exCurrencyConfig.getDynamicObjectCollection("excurrency");
        Set<String> numberSet = exCurrencyCol.stream().map(s -> s.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toSet());
        String[] array = pair.split("/");
        if ((numberSet.contains(array[0]) && ForexOptionsHelper.callAndBuyORPutAndsell(dir, tradeType)) || (numberSet.contains(array[1]) && ForexOptionsHelper.callAndSellORPutAndBuy(dir, tradeType))) {
            getModel().setValue("biztype", ForexBizTypeEnum.sell.getValue());
        } else if ((numberSet.contains(array[0]) && ForexOptionsHelper.callAndSellORPutAndBuy(dir, tradeType)) || (numberSet.contains(array[1]) && ForexOptionsHelper.callAndBuyORPutAndsell(dir, tradeType))) {
            getModel().setValue("biztype", ForexBizTypeEnum.buy.getValue());
        } else {
            getModel().setValue("biztype", ForexBizTypeEnum.diff.getValue());
        }
    }

    /**
     * Call-buy or put-sell makes row 0 buy and row 1 sell; every other combination swaps them.
     * Only row 0 gets an amount, taken from the header amount, and calAmountBS derives row 1.
     */
    private void buildEntryBS() {
        // 交易方向
        String dir = (String) getModel().getValue("tradedirect");
        String tradeType = (String) getModel().getValue("tradetype");
        // 构建期权双腿
        // 清空已创建的条目
        getModel().deleteEntryData("entry_bs");
        // 创建两行空行
        getModel().batchCreateNewEntryRow("entry_bs", 2);
        if (ForexOptionsHelper.callAndBuyORPutAndsell(dir, tradeType)) {
            getModel().setValue("direct_bs", TradeDirectionEnum.buy.getValue(), 0);
            getModel().setValue("direct_bs", TradeDirectionEnum.sell.getValue(), 1);
        } else {
            getModel().setValue("direct_bs", TradeDirectionEnum.sell.getValue(), 0);
            getModel().setValue("direct_bs", TradeDirectionEnum.buy.getValue(), 1);
        }
        getModel().setValue("currency_bs", getModel().getValue("currency"), 0);
        getModel().setValue("currency_bs", getModel().getValue("sellcurrency"), 1);
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "amount_bs", getModel().getValue("amount"), 0);
    }

    /**
     * A settledate equal to bizdate passes. The adjustment method and adjusted settle date are set
     * before the expiry check because that check reads adjustsettledate.
     */
    private void validate_option(List<String> errorMsgList) {
        // 交割日：交割日必须大于等于交易日；交割日或交易日为空时不比较
        Date settleDate = (Date) getModel().getValue("settledate");
        Date bizDate = (Date) getModel().getValue("bizdate");
        if (!EmptyUtil.isAnyoneEmpty(settleDate, bizDate) && settleDate.before(bizDate)) {
            errorMsgList.add(ResManager.loadKDString("交割日必须大于等于交易日，请修改后重新上传。", "ForexOptionImportPlugin_1", "tmc-tm-formplugin", new Object[0]));
        }
        setValue_dateAdjustMethod();
        setAdjSettleDate("settledate", "adjustsettledate");
        // 到期日：到期日必须大于等于交易日，且小于等于调整交割日
        Date adjExpireDate = (Date) getModel().getValue("adjexpiredate");
        // Expiry must lie between bizdate and adjustsettledate, both ends included. An empty
        // expiry skips this check and is given a default later; so does an empty bound.
        Date adjSettleDate = (Date) getModel().getValue("adjustsettledate");
        if (!EmptyUtil.isAnyoneEmpty(adjExpireDate, bizDate, adjSettleDate) && (adjExpireDate.before(bizDate) || adjExpireDate.after(adjSettleDate))) {
            errorMsgList.add(ResManager.loadKDString("到期日必须大于等于交易日且小于等于调整交割日，请修改后重新上传。", "ForexOptionImportPlugin_2", "tmc-tm-formplugin", new Object[0]));
        }
        // 期权费支付日：期权费支付日必须大于等于交易日
        Date premiumDate = (Date) getModel().getValue("premiumdate");
        if (!EmptyUtil.isAnyoneEmpty(premiumDate, bizDate) && premiumDate.before(bizDate)) {
            errorMsgList.add(ResManager.loadKDString("期权费支付日必须大于等于交易日，请修改后重新上传。", "ForexOptionImportPlugin_3", "tmc-tm-formplugin", new Object[0]));
        }
    }

}
