/*
 * Builds localized trade-business messages through ResManager.loadKDString, each under a fixed
 * resource key. Two of them fill a single %s placeholder with the value passed in.
 */
package kd.tmc.tm.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * @description： 交易业务提示信息
 */
public class TeBizResource {

    /**
     * Resource project under which every message key in this class is looked up.
     */
    private static final String PROJECT = "tmc-tm-common";

    /**
     * 请先填写某字段
     */
    public static String tipMsgFirstInputOf(String displayName) {
        return ResManager.loadKDString("请先填写“%s”。", "TeBizResource_0", PROJECT, displayName);
    }

    /**
     * 交易未设置定价规则
     */
    public static String priceRuleNotSet(String tradeNo) {
        return ResManager.loadKDString("交易%s未设置定价规则。", "TeBizResource_1", PROJECT, tradeNo);
    }

    /**
     * 到期日不同的期权不能组合
     */
    public static String noOptionStruct() {
        return ResManager.loadKDString("所选期权的到期日不一致，不能组合。", "TeBizResource_2", PROJECT);
    }
}
