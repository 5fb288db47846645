/*
 * Shared helpers for conversion plugins that turn a forex trade bill into an expiry delivery
 * business bill. validate rejects a date with no matching business records. set fills amounts,
 * currencies and source snapshots from one business record. setBaseInfo_PL and setVoucherPl
 * convert amounts into the org's local currency using quotes from the trade's price rule.
 * queryLocalCurrency must supply the local currency first, and setVoucherPl also needs the
 * bizBill's operate value already set.
 */
package kd.tmc.tm.formplugin.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.PlConfirmStatusEnum;
import kd.tmc.tm.common.helper.ForexHelper;
import kd.tmc.tm.common.resource.TeBizResource;

public abstract class AbsForexTrade2ExpireDeyConvertPlugin extends AbstractConvertPlugIn {

    /**
     * Copies the record's rest amount as amount 1 and derives amount 2 in the sell currency's
     * precision. If the quote starts with the trade currency code, the amount is multiplied, e.g.
     * fxquote USD/CNY, currency USD, restAmt 1000, exRate 7.1 gives 7100.00. Otherwise it is
     * divided, e.g. currency CNY gives 1000 / 7.1 = 140.85.
     */
    protected void set(DynamicObject bizBill, DynamicObject tradeBill, DynamicObject bizRecord, Date bizDate) {
        BigDecimal restAmt = bizRecord.getBigDecimal("restAmt");
        BigDecimal exRate = bizRecord.getBigDecimal("exRate");
        String fxQuote = tradeBill.getString("fxquote");
        // 交易币种
        DynamicObject leftCurrency = tradeBill.getDynamicObject("currency");
        // 卖出币种
        DynamicObject rightCurrency = tradeBill.getDynamicObject("sellcurrency");
        // 计价币种精度
        int amtPrecision = rightCurrency.getInt("amtPrecision");
        // 交易币种代码
        String currencyNumber = leftCurrency.getString("number");
        BigDecimal bizAmt2;
        // 根据交易币种和买卖价算出本金2
        if (fxQuote.startsWith(currencyNumber)) {
            // 左币种，乘买卖价，按计价币种精度四舍五入
            bizAmt2 = restAmt.multiply(exRate).setScale(amtPrecision, RoundingMode.HALF_UP);
        } else {
            // 右币种，除买卖价
            if (EmptyUtil.isEmpty(exRate)) {
                // An empty rate gives zero instead of dividing by it.
                bizAmt2 = BigDecimal.ZERO;
            } else {
                bizAmt2 = restAmt.divide(exRate, amtPrecision, RoundingMode.HALF_UP);
            }
        }

        bizBill.set("bizamt1", restAmt);
        bizBill.set("bizamt2", bizAmt2);
        bizBill.set("bizdate", bizDate);
        // Payment uses the trade's sell currency and receipt uses its buy currency, while fq keeps
        // the trade's quote text.
        bizBill.set("paycurrency", tradeBill.get("sell_currency"));
        bizBill.set("reccurrency", tradeBill.get("buy_currency"));
        bizBill.set("fq", tradeBill.get("fxquote"));
        bizBill.set("deliverydate", bizDate);
        bizBill.set("bizrecordid", bizRecord.get("id"));
        // The *_src fields snapshot the record's rest amount, rate, date and end date as used
        // here.
        bizBill.set("restamt_src", restAmt);
        bizBill.set("exrate_src", exRate);
        bizBill.set("date_src", bizDate);
        bizBill.set("enddate_src", bizRecord.get("endDate"));
        // The business bill is created already marked as P&L-confirmed.
        bizBill.set("isplconfirm", true);
        bizBill.set("plconfirmstatus", PlConfirmStatusEnum.Confirmed.getValue());

    }

    /**
     * 设置盈亏相关信息
     * @param currentDate 业务日期
     * @param bizBill 远期交易业务处理
     * @param tradeBill 远期外汇交易
     * @param plCurrency 盈亏币种
     * @param localCurrency 本位币
     * @param pl 盈亏
     */
    protected void setBaseInfo_PL(Date currentDate, DynamicObject bizBill, DynamicObject tradeBill, DynamicObject plCurrency,
                                  DynamicObject localCurrency, BigDecimal pl) {
        long localCurrencyId = localCurrency.getLong("id");
        // When P&L is already in local currency, no base quote, rate or amount is written.
        if (plCurrency.getLong("id") == localCurrencyId) {
            // 跳过盈亏币种和本位币相同的业务
        } else {
            // A price rule is required only on this foreign-currency path, because its quote
            // source supplies the rate.
            if (tradeBill.getDynamicObject("pricerule") == null) {
                throw new KDBizException(TeBizResource.priceRuleNotSet(tradeBill.getString("billno")));
            }
            // 本位币和盈亏币种不同，设置盈亏本位币相关信息
            String pair = localCurrency.getString("number") + "/" + plCurrency.getString("number");
            // 查询价格源
            Long priceRuleId = tradeBill.getDynamicObject("pricerule").getLong("id");
            // The price rule is re-queried to read its forexQuote.id.
            DynamicObject priceRule= QueryServiceHelper.queryOne("md_pricerule", "forexQuote.id", new QFilter[]{new QFilter("id", "=", priceRuleId)});
            // The pair is requested as local/P&L, but the returned fxquote may be in either
            // direction.
            ForexQuoteInfo fqInfo = ForexHelper.queryFQAndSupportSecondDev(priceRule.getLong("forexQuote.id"), pair, currentDate, null);
            // 买卖价
            BigDecimal baseExRate;
            // 盈亏本位币
            BigDecimal baseAmt;
            bizBill.set("basefq", fqInfo.getFxquote());
            int amtPrecision = localCurrency.getInt("amtPrecision");
            // The side is decided by the returned quote's left code, e.g. P&L 100 USD with quote
            // USD/CNY at buy price 7.1 gives 710.00.
            if (plCurrency.getString("number").equals(fqInfo.getFxquote().split("/")[0])) {
                // 左币种，使用买价，按本位币精度四舍五入
                baseExRate = fqInfo.getBuyPrice();
                baseAmt = pl.multiply(baseExRate).setScale(amtPrecision, RoundingMode.HALF_UP);
            } else {
                // 右币种，使用卖价，除买卖价
                baseExRate = fqInfo.getSellPrice();
                // An empty sell price gives zero local amount rather than a division.
                baseAmt = EmptyUtil.isEmpty(baseExRate) ? BigDecimal.ZERO :
                        pl.divide(baseExRate, amtPrecision, RoundingMode.HALF_UP);
            }
            bizBill.set("baseexrate", baseExRate);
            bizBill.set("baseplamt", baseAmt);
        }
    }

    /**
     * 设置到期交割处理结算日或交割日的到账外币金额损益本位币
     * @param bizDate 业务日期
     * @param bizBill 远期交易业务处理
     * @param tradeBill 远期外汇交易
     * @param localCurrency 本位币
     */
    protected void setVoucherPl(Date bizDate, DynamicObject bizBill, DynamicObject tradeBill, DynamicObject localCurrency) {
        DynamicObject buyCurrency;
        DynamicObject sellCurrency;
        BigDecimal buyAmt;
        BigDecimal sellAmt;
        // For the expiredey_f operate, buy and sell are swapped, taking both currencies and
        // amounts from the opposite trade fields.
        if (BizOperateEnum.expiredey_f.getValue().equals(bizBill.get("operate"))) {
            buyCurrency = tradeBill.getDynamicObject("sell_currency");
            sellCurrency = tradeBill.getDynamicObject("buy_currency");
            buyAmt = tradeBill.getBigDecimal("sell_amount");
            sellAmt = tradeBill.getBigDecimal("buy_amount");
        } else {
            buyCurrency = tradeBill.getDynamicObject("buy_currency");
            sellCurrency = tradeBill.getDynamicObject("sell_currency");
            buyAmt = tradeBill.getBigDecimal("buy_amount");
            sellAmt = tradeBill.getBigDecimal("sell_amount");
        }
        // 买入金额按币种精度取整
        int buyAmtPrecision = buyCurrency.getInt("amtPrecision");
        // Each side is rounded to its own currency's precision before conversion, so the local
        // amounts come from displayed amounts.
        buyAmt = buyAmt.setScale(buyAmtPrecision, RoundingMode.HALF_UP);
        // 卖出金额按币种精度取整
        int sellAmtPrecision = sellCurrency.getInt("amtPrecision");
        sellAmt = sellAmt.setScale(sellAmtPrecision, RoundingMode.HALF_UP);
        String buyCurrencyNumber = buyCurrency.getString("number");
        String sellCurrencyNumber = sellCurrency.getString("number");
        int amtPrecision = localCurrency.getInt("amtPrecision");
        // 到账外币本位币汇率损益
        BigDecimal buyExRate, buyExAmt, sellExRate, sellExAmt;
        // As in setBaseInfo_PL, the price rule is re-queried to read its forexQuote.id.
        DynamicObject priceRule = QueryServiceHelper.queryOne("md_pricerule", "forexQuote.id",
                new QFilter[]{new QFilter("id", "=", tradeBill.getDynamicObject("pricerule").getLong("id"))});
        // 买入币种
        ForexQuoteInfo buyCurFqInfo = ForexHelper.queryFQAndSupportSecondDev(priceRule.getLong("forexQuote.id"), buyCurrencyNumber + "/" + localCurrency.getString("number"), bizDate, null);
        // As in setBaseInfo_PL, the left code of the returned quote decides whether to multiply by
        // the buy price or divide by the sell price.
        String buyCurFxQuote = buyCurFqInfo.getFxquote();
        if (buyCurrencyNumber.equals(buyCurFxQuote.split("/")[0])) {
            // 左币种，使用买价，按本位币精度四舍五入
            buyExRate = buyCurFqInfo.getBuyPrice();
            buyExAmt = buyAmt.multiply(buyExRate).setScale(amtPrecision, RoundingMode.HALF_UP);
        } else {
            // 右币种，使用卖价，除买卖价
            buyExRate = buyCurFqInfo.getSellPrice();
            buyExAmt = EmptyUtil.isEmpty(buyExRate) ? BigDecimal.ZERO :
                    buyAmt.divide(buyExRate, amtPrecision, RoundingMode.HALF_UP);
        }

        // 支出金额本位币汇率损益
        ForexQuoteInfo sellCurFqInfo = ForexHelper.queryFQAndSupportSecondDev(priceRule.getLong("forexQuote.id"), sellCurrencyNumber + "/" + localCurrency.getString("number"), bizDate, null);
        // The sell side repeats the buy-side conversion against its own quote to the local
        // currency.
        String sellCurFxQuote = sellCurFqInfo.getFxquote();
        if (sellCurrencyNumber.equals(sellCurFxQuote.split("/")[0])) {
            // 左币种，使用买价，按本位币精度四舍五入
            sellExRate = sellCurFqInfo.getBuyPrice();
            sellExAmt = sellAmt.multiply(sellExRate).setScale(amtPrecision, RoundingMode.HALF_UP);
        } else {
            // 右币种，使用卖价，除买卖价
            sellExRate = sellCurFqInfo.getSellPrice();
            sellExAmt = EmptyUtil.isEmpty(sellExRate) ? BigDecimal.ZERO :
                    sellAmt.divide(sellExRate, amtPrecision, RoundingMode.HALF_UP);
        }
        bizBill.set("buy_local_fq", buyCurFxQuote);
        bizBill.set("buy_local_exrate", buyExRate);
        bizBill.set("sell_local_fq", sellCurFxQuote);
        bizBill.set("sell_local_exrate", sellExRate);
        // The voucher P&L is received minus paid in local currency, e.g. 7100.00 - 7050.00 =
        // 50.00.
        bizBill.set("voucher_pl", buyExAmt.subtract(sellExAmt));
    }

    /**
     * Reads the accounting base currency of the bill's org and loads it through the cache, failing
     * if the org has none.
     */
    protected DynamicObject queryLocalCurrency(DynamicObject bizBill) {
        // 组织本位币
        Map<String,Long> result = BaseDataServiceHelper.getBaseAccountingInfo(bizBill.getDynamicObject("org").getLong("id"));
        // 从组织信息查询不到本位币则提示设置
        Long localCurrencyId = result.get("baseCurrencyID");
        // A missing base currency stops the conversion with a message asking for one to be set.
        if (EmptyUtil.isEmpty(localCurrencyId)) {
            throw new KDBizException(ResManager.loadKDString("请设置当前交易主体的核算组织本位币。", "BizBillEdit_2", "tmc-tm-formplugin", new Object[0]));
        }

        // 本位币
        return TmcDataServiceHelper.loadSingleFromCache(localCurrencyId, "bd_currency");
    }

    /**
     * An empty record collection means the date is not a delivery date or is outside the delivery
     * range. The message shows the date as yyyy-MM-dd with the trade's bill number.
     */
    protected void validate(Date currentDate, DynamicObject tradeBill, DynamicObjectCollection bizRecordCol) {
        if (EmptyUtil.isEmpty(bizRecordCol)) {
            throw new KDBizException(ResManager.loadKDString("“%1$s”日非“%2$s”的交割日或不在交割日区间内。",
                    "AbsForexTrade2ExpireDeyConvertPlugin_0", "tmc-tm-formplugin",
                    new Object[]{DateUtils.formatString(currentDate, "yyyy-MM-dd"), tradeBill.get("billno")}));
        }
    }
}
