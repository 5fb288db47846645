/*
 * Lists the trade lifecycle operation codes, and each value is spelled like its constant. The _n
 * and _f suffixes mark the near and far legs of a swap.
 */
package kd.tmc.tm.common.enums;

/**
 * @description： 交易生命周期操作（掉期近端后缀_n，远端后缀_f）
 */
public enum BizOperateEnum {
    expiredey("expiredey"),
    expiredey_n("expiredey_n"),
    expiredey_f("expiredey_f"),
    bdelivery("bdelivery"),
    bdelivery_n("bdelivery_n"),
    bdelivery_f("bdelivery_f"),
    defer("defer"),
    defer_n("defer_n"),
    defer_f("defer_f"),
    flat("flat"),
    flat_n("flat_n"),
    flat_f("flat_f"),
    maudate("maudate"),
    maudate_n("maudate_n"),
    maudate_f("maudate_f"),
    /**
     * exercise has no suffixed variants, so isSwapFar and isSwapNear treat it as neither leg.
     */
    exercise("exercise");

    private final String value;

    BizOperateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
