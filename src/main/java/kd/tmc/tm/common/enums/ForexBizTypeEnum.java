/*
 * Lists the forex business types, and each stored code is spelled like its constant, so valueOf
 * maps it back.
 */
package kd.tmc.tm.common.enums;

/**
 * @description： 外汇业务类型（结汇、售汇、外币兑换）
 */
public enum ForexBizTypeEnum {
    buy("buy"),
    sell("sell"),
    diff("diff");

    private final String value;

    ForexBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
