/*
 * Enumerates write-off statuses, and getValue returns the code stored for each status.
 */
package kd.tmc.tbo.common.enums;

/**
 * @description： 核销状态
 */
public enum WriteOffStatusEnum {
    // 未核销
    UNWRITEOFF("unwriteoff");

    private final String value;

    WriteOffStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
