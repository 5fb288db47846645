/*
 * Supports the lifecycle business bills derived from a trade. It prices the trade's currency pair
 * from the quote on the trade's pricing rule, decides when voucher profit and loss applies, copies
 * source details from a business record onto a pushed bill, and rejects operations that cannot be
 * confirmed for profit and loss. A swap leg is recognized only by the _n or _f suffix of the
 * operation code, a test that PlHelper also uses. Record data is read with QueryServiceHelper,
 * while pricing goes through ForexHelper to the market data service.
 */
package kd.tmc.tm.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.DeliveryWayEnum;

/**
 * @description： 交易生命周期业务单帮助类
 */
public class BusinessBillHelper {

    /**
     * 交易货币对按定价规则的外汇报价，在业务日期（空为当日）、交割日期（空为即期）的行情汇率。
     * reverse 为 true 时按与交易方向相反的方向取价（平仓、掉期远端等）；无定价规则或外汇报价时为空。
     */
    public static BigDecimal getExRate(DynamicObject tradebill, Date bizDate, Date deliveryDate, boolean reverse) {
        DynamicObject priceRule = tradebill.getDynamicObject("pricerule");
        String pair = tradebill.getString("pair");
        // Without a pricing rule, a quote on that rule, or a pair, there is nothing to query, so
        // null is returned instead of a rate.
        if (priceRule == null || priceRule.getDynamicObject("forexquote") == null || EmptyUtil.isEmpty(pair)) {
            return null;
        }
        ForexQuoteInfo info = ForexHelper.queryFQAndSupportSecondDev(
                priceRule.getDynamicObject("forexquote").getLong("id"), pair, bizDate, deliveryDate);
        // 买入且报价与货币对同向、或卖出且报价反向时取卖价，否则取买价（同即期交易询价）
        boolean buy = TradeDirectionEnum.buy.getValue().equals(tradebill.getString("tradedirect")) != reverse;
        // The != reverse flips the direction, so a buy trade with reverse true is priced like a
        // sell. Take a buy trade, reverse false, pair USD/CNY and quote USD/CNY: true == true
        // gives the sell price, while reverse true gives the buy price.
        return buy == pair.equals(info.getFxquote()) ? info.getSellPrice() : info.getBuyPrice();
    }

    /**
     * 交易币种、卖出币种都不为本位币，交割方式为到期交割，且操作为到期交割、本金交割或行权时显示凭证损益
     */
    public static boolean isShowVoucherPlPanel(DynamicObject tradebill, String operate, long baseCurrencyId) {
        DynamicObject buyCurrency = tradebill.getDynamicObject("currency");
        DynamicObject sellCurrency = tradebill.getDynamicObject("sellcurrency");
        // Both currencies must be present before their ids can be compared.
        if (EmptyUtil.isAnyoneEmpty(buyCurrency, sellCurrency)) {
            return false;
        }
        // Only expiry delivery and principal delivery, in every leg, plus exercise qualify; defer,
        // flat and maudate never show the panel.
        boolean voucherOp = BizOperateEnum.expiredey.getValue().equals(operate) || BizOperateEnum.expiredey_n.getValue().equals(operate)
                || BizOperateEnum.expiredey_f.getValue().equals(operate) || BizOperateEnum.exercise.getValue().equals(operate)
                || BizOperateEnum.bdelivery.getValue().equals(operate) || BizOperateEnum.bdelivery_n.getValue().equals(operate)
                || BizOperateEnum.bdelivery_f.getValue().equals(operate);
        // Neither side may be the base currency. With CNY as the base currency, USD/EUR qualifies
        // and USD/CNY does not.
        return buyCurrency.getLong("id") != baseCurrencyId && sellCurrency.getLong("id") != baseCurrencyId
                && DeliveryWayEnum.deliverable.getValue().equals(tradebill.getString("deliveryway")) && voucherOp;
    }

    /**
     * 是否掉期远端操作（后缀_f）
     */
    public static boolean isSwapFar(String operate) {
        // A null code counts as neither leg, and the test looks only at the suffix.
        return operate != null && operate.endsWith("_f");
    }

    /**
     * 是否掉期近端操作（后缀_n）
     */
    public static boolean isSwapNear(String operate) {
        return operate != null && operate.endsWith("_n");
    }

    /**
     * 业务记录（存续卡片）上的来源信息：原交易单、原交割日期（区间起）、区间止、原汇率、未交割金额；记录不存在时为空
     */
    public static Map<String, Object> getSrcInfo(Object bizRecordId) {
        // LinkedHashMap keeps the insertion order, so buildOtherForPush writes the fields back in
        // this order.
        Map<String, Object> info = new LinkedHashMap<>(8);
        DynamicObject bizRecord = QueryServiceHelper.queryOne("tm_bizrecord", "tradebillid,bizdate,enddate,exrate,restamt",
                new QFilter("id", "=", bizRecordId).toArray());
        // A missing record leaves the map empty rather than null, so callers can iterate without a
        // check.
        if (bizRecord != null) {
            // The keys are used directly as field names on the business bill, so they must match
            // fields defined on it.
            info.put("tradebill", bizRecord.get("tradebillid"));
            info.put("date_src", bizRecord.get("bizdate"));
            info.put("enddate_src", bizRecord.get("enddate"));
            info.put("exrate_src", bizRecord.get("exrate"));
            info.put("restamt_src", bizRecord.get("restamt"));
        }
        return info;
    }

    /**
     * 下推后补充业务单的其他字段：来源交易单与业务记录的信息，原交易生效日期
     */
    public static void buildOtherForPush(DynamicObject bizBill) {
        // This copy sets tradebill, so it has to run before tradebill is read below.
        for (Map.Entry<String, Object> value : getSrcInfo(bizBill.get("bizrecordid")).entrySet()) {
            bizBill.set(value.getKey(), value.getValue());
        }
        DynamicObject tradebill = bizBill.getDynamicObject("tradebill");
        if (tradebill != null) {
            // bizdate_src takes the trade's own bizdate, which is separate from date_src, the
            // business record's bizdate.
            bizBill.set("bizdate_src", tradebill.getDate("bizdate"));
        }
    }

    /**
     * 不能做损益确认的业务：即期逾期交割，及按设置无需计算损益的掉期逾期交割
     */
    public static boolean cannotPlConfirm(DynamicObject bizBill) {
        String operate = bizBill.getString("operate");
        DynamicObject tradebill = bizBill.getDynamicObject("tradebill");
        boolean expireDey = BizOperateEnum.expiredey.getValue().equals(operate)
                || BizOperateEnum.expiredey_n.getValue().equals(operate) || BizOperateEnum.expiredey_f.getValue().equals(operate);
        // Only expiry deliveries can be blocked, so other operations, or a bill without a trade,
        // always allow confirmation.
        if (!expireDey || tradebill == null) {
            return false;
        }
        String productType = tradebill.getString("protecttype");
        // protecttype holds a product type id, so it is compared with getId rather than with the
        // number.
        if (ProductTypeEnum.FOREXSPOT.getId().equals(productType)) {
            return true;
        }
        // A swap is blocked unless its leg's parameter turns profit and loss on. Other products,
        // such as forwards, are never blocked here.
        return ProductTypeEnum.FOREXSWAPS.getId().equals(productType)
                && !PlHelper.isNeedPl_ForexSwapExpireDey(tradebill.getLong("id"), operate);
    }
}
