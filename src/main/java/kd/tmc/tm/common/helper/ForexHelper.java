/*
 * Groups forex helpers used across the trade code. They cover the quote lookup used for pricing, a
 * check that two currency pairs mirror each other, the base currencies enabled for an
 * organization, an application flag for automatic rates, and the default profit-and-loss currency
 * of a business bill. No method keeps state, and each call reads its data again.
 */
package kd.tmc.tm.common.helper;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.DeliveryWayEnum;

/**
 * @description： 外汇业务帮助类
 */
public class ForexHelper {

    /**
     * 按外汇报价查询货币对的询价（二开扩展点：此处直接查询行情服务）
     */
    public static ForexQuoteInfo queryFQAndSupportSecondDev(Long fqId, String pair, Date bizDate, Date settleDate) {
        // BusinessBillHelper.getExRate prices through this one call, so a change here alters every
        // rate it returns.
        return MarketDataServiceHelper.getForexQuoteInfo(fqId, pair, bizDate, settleDate);
    }

    /**
     * 新货币对是否仅为原货币对调换币种顺序，如 USD/CNY 与 CNY/USD
     */
    public static boolean isReversalPair(Object newPair, Object oldPair) {
        // If either pair is empty, the pairs cannot be a reversal.
        if (EmptyUtil.isAnyoneEmpty(newPair, oldPair)) {
            return false;
        }
        String[] newSides = newPair.toString().split("/");
        String[] oldSides = oldPair.toString().split("/");
        // Each pair needs exactly one slash. USD/CNY against CNY/USD gives true, USD/CNY against
        // itself gives false, and USD against CNY/USD gives false.
        return newSides.length == 2 && oldSides.length == 2 && newSides[0].equals(oldSides[1]) && newSides[1].equals(oldSides[0]);
    }

    /**
     * 组织启用的外汇交易本位币id，未配置时为空集合
     */
    public static Set<Long> getExCurrency(long orgId) {
        Set<Long> ids = new HashSet<>();
        // Only the enabled configuration of the org is read, and its excurrency multi-select holds
        // each currency in fbasedataid.
        DynamicObject config = TmcDataServiceHelper.loadSingle("tbd_excurrency", "excurrency",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("enable", "=", Boolean.TRUE)});
        if (config != null) {
            for (DynamicObject row : config.getDynamicObjectCollection("excurrency")) {
                // The set drops the duplicate if a currency appears twice.
                ids.add(row.getDynamicObject("fbasedataid").getLong("id"));
            }
        }
        return ids;
    }

    /**
     * 应用参数：是否根据业务日期自动取行情汇率（tm_parameter 中编码 autosetexrate 的参数值），未设置为否
     */
    public static boolean isAutoSetExchangeRate() {
        DynamicObject param = QueryServiceHelper.queryOne("tm_parameter", "value",
                new QFilter[]{new QFilter("number", "=", "autosetexrate")});
        // A missing parameter record counts as switched off.
        return param != null && param.getBoolean("value");
    }

    /**
     * 业务单的默认损益币种：原交易为差额交割时取结算币种，否则取卖出币种；无原交易时为空
     */
    public static DynamicObject getDefaultPlCurrency(DynamicObject bizBill) {
        DynamicObject tradebill = bizBill.getDynamicObject("tradebill");
        if (tradebill == null) {
            return null;
        }
        // A non_deliverable trade gives settlecurrency, and a deliverable trade or a blank
        // deliveryway gives sellcurrency.
        return tradebill.getDynamicObject(DeliveryWayEnum.non_deliverable.getValue().equals(tradebill.getString("deliveryway"))
                ? "settlecurrency" : "sellcurrency");
    }
}
