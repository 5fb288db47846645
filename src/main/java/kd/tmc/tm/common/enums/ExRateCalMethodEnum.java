/*
 * Lists the codes for exchange rate calculation methods. Each stored value is spelled exactly like
 * its constant, so valueOf on a stored code returns the matching constant.
 */
package kd.tmc.tm.common.enums;

/**
 * @description： 汇率计算方式
 */
public enum ExRateCalMethodEnum {
    SrcMinusFwdPips("SrcMinusFwdPips"),
    Rate("Rate"),
    SrcPlusSwapPips("SrcPlusSwapPips"),
    RatePlusFwdPips("RatePlusFwdPips"),
    SrcMinusSwapPips("SrcMinusSwapPips");

    private final String value;

    ExRateCalMethodEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
