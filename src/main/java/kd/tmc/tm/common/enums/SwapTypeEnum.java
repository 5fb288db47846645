/*
 * Lists the swap types, rate and currency, and each stored code is spelled like its constant.
 */
package kd.tmc.tm.common.enums;

/**
 * @description： 互换类型：利率互换、货币互换
 */
public enum SwapTypeEnum {
    rate("rate"),
    currency("currency");

    private final String value;

    SwapTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
