/*
 * Lists the rate types. rate_float stores the shorter code float, which RateSwapHelper compares
 * with ratetype.
 */
package kd.tmc.tm.common.enums;

/**
 * @description： 利率类型：浮动利率
 */
public enum RateTypeEnum {
    rate_float("float");

    private final String value;

    RateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
