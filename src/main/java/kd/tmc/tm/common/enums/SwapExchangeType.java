/*
 * Lists the swap principal exchange types, and Actual is stored with the same spelling as its
 * name.
 */
package kd.tmc.tm.common.enums;

/**
 * @description： 互换本金交换类型：实际交换
 */
public enum SwapExchangeType {
    Actual("Actual");

    private final String value;

    SwapExchangeType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
