/*
 * Lists the swap payment types, and pay_stages stores the installment code with the same spelling
 * as its constant.
 */
package kd.tmc.tm.common.enums;

/**
 * @description： 互换付款类型：分期付款
 */
public enum RateSwapsPayTypeEnum {
    pay_stages("pay_stages");

    private final String value;

    RateSwapsPayTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
