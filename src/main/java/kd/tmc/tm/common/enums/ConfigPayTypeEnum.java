/*
 * Holds the forward type. RateSwapHelper compares rateresettype with it to choose the value date
 * as the fixing base.
 */
package kd.tmc.tm.common.enums;

/**
 * @description： 付款日类型与利率重置类型：前置（另有后置 delay）
 */
public enum ConfigPayTypeEnum {
    forward("forward");

    private final String value;

    ConfigPayTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
