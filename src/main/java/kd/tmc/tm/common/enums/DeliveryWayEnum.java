/*
 * Lists the delivery ways. non_deliverable switches the default profit-and-loss currency to
 * settlecurrency, and deliverable is required for voucher profit and loss.
 */
package kd.tmc.tm.common.enums;

/**
 * @description： 交割方式
 */
public enum DeliveryWayEnum {
    deliverable("deliverable"),
    non_deliverable("non_deliverable");

    private final String value;

    DeliveryWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
