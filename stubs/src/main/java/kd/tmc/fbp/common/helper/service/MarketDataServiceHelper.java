/*
 * Stand-in for the shared treasury library's market data service. Forex prices are store records of
 * md_forex_quotation: forexquote (the quote source, md_forexquote), fxquote ("USD/CNY", the quoted
 * direction), date, an optional valuedate (a forward price for that value date), buyprice, sellprice
 * and middleprice. A source quotes a pair when it has a price for it in either direction.
 * Reference-rate quotes are records of md_referrate_quotation: referrate (the reference rate's
 * number), date and rate.
 */
package kd.tmc.fbp.common.helper.service;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Clock;
import kd.bos.host.Store;
import kd.tmc.fbp.common.model.ForexQuoteInfo;

public class MarketDataServiceHelper {

    /** The price of the pair on the date (null: today) for the value date (null: spot); throws when the source does not quote the pair. */
    public static ForexQuoteInfo getForexQuoteInfo(Long fqId, String pair, Date bizDate, Date settleDate) {
        ForexQuoteInfo info = getForexQuoteInfoWithoutThrow(fqId, pair, bizDate, settleDate);
        if (info == null) {
            DynamicObject source = Store.load("md_forexquote", fqId);
            throw new KDBizException(String.format("外汇报价“%s”未设置货币对%s的报价。", source == null ? fqId : source.getString("name"), pair));
        }
        return info;
    }

    /** As getForexQuoteInfo, but null when the source does not quote the pair. */
    public static ForexQuoteInfo getForexQuoteInfoWithoutThrow(Long fqId, String pair, Date bizDate, Date settleDate) {
        String[] sides = pair.split("/");
        String reverse = sides.length == 2 ? sides[1] + "/" + sides[0] : pair;
        String direction = quotes(fqId, pair) ? pair : quotes(fqId, reverse) ? reverse : null;
        if (direction == null) {
            return null;
        }
        Date date = bizDate == null ? Clock.today() : bizDate;
        DynamicObject best = null;
        for (DynamicObject price : Store.rows("md_forex_quotation")) {
            Date valueDate = price.getDate("valuedate");
            boolean fits = price.getLong("forexquote") == fqId && direction.equals(price.getString("fxquote"))
                    && !price.getDate("date").after(date)
                    && (valueDate == null || settleDate != null && valueDate.getTime() == settleDate.getTime());
            if (fits && (best == null || valueDate != null && best.getDate("valuedate") == null
                    || (valueDate == null) == (best.getDate("valuedate") == null) && price.getDate("date").after(best.getDate("date")))) {
                best = price;
            }
        }
        ForexQuoteInfo info = new ForexQuoteInfo();
        info.setFxquote(direction);
        if (best != null) {
            info.setBuyPrice(best.getBigDecimal("buyprice"));
            info.setSellPrice(best.getBigDecimal("sellprice"));
            info.setMiddleprice(best.getBigDecimal("middleprice"));
        }
        return info;
    }

    /** The latest quote of the reference rate on or before the date (null: today); null when there is none. */
    public static BigDecimal referRate(String referRateNumber, Date date) {
        Date day = date == null ? Clock.today() : date;
        DynamicObject best = null;
        for (DynamicObject quote : Store.rows("md_referrate_quotation")) {
            if (quote.getString("referrate").equals(referRateNumber) && !quote.getDate("date").after(day)
                    && (best == null || quote.getDate("date").after(best.getDate("date")))) {
                best = quote;
            }
        }
        return best == null ? null : best.getBigDecimal("rate");
    }

    private static boolean quotes(Long fqId, String direction) {
        for (DynamicObject price : Store.rows("md_forex_quotation")) {
            if (price.getLong("forexquote") == fqId && direction.equals(price.getString("fxquote"))) {
                return true;
            }
        }
        return false;
    }
}
