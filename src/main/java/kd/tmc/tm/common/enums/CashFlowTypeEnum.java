/*
 * Defines the cash flow types, and capital carries the stored code that getValue returns.
 */
package kd.tmc.tm.common.enums;

/**
 * @description： 现金流类型：本金
 */
public enum CashFlowTypeEnum {
    capital("capital");

    private final String value;

    CashFlowTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
