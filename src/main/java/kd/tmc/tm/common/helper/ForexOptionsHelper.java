/*
 * Sorts an option trade into one of two complementary groups by combining call or put with buy or
 * sell.
 */
package kd.tmc.tm.common.helper;

import kd.tmc.fbp.common.enums.OptionsTradeTypeEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;

/**
 * @description： 外汇期权帮助类
 */
public class ForexOptionsHelper {

    /**
     * 买入看涨或卖出看跌
     */
    public static boolean callAndBuyORPutAndsell(String tradedirect, String tradetype) {
        // && binds tighter than ||, so this reads as (call and buy) or (put and sell). Unknown
        // codes give false.
        return OptionsTradeTypeEnum.call.getValue().equals(tradetype) && TradeDirectionEnum.buy.getValue().equals(tradedirect)
                || OptionsTradeTypeEnum.put.getValue().equals(tradetype) && TradeDirectionEnum.sell.getValue().equals(tradedirect);
    }

    /**
     * 卖出看涨或买入看跌
     */
    public static boolean callAndSellORPutAndBuy(String tradedirect, String tradetype) {
        // This is the mirror group: for call or put with buy or sell, exactly one of the two
        // methods is true.
        return OptionsTradeTypeEnum.call.getValue().equals(tradetype) && TradeDirectionEnum.sell.getValue().equals(tradedirect)
                || OptionsTradeTypeEnum.put.getValue().equals(tradetype) && TradeDirectionEnum.buy.getValue().equals(tradedirect);
    }
}
