/*
 * Enumerates the types of profit-and-loss provision bill, and getValue returns the code stored for
 * each type.
 */
package kd.tmc.tbo.common.enums;

/**
 * @description： 损益计提单类型
 */
public enum PlProvisionTypeEnum {
    // 计提
    PROVISION("provision");

    private final String value;

    PlProvisionTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
