/*
 * Lists the codes Confirmed, ToBeConfirmed and None for profit-and-loss confirmation. Each stored
 * value is spelled exactly like its constant.
 */
package kd.tmc.tm.common.enums;

/**
 * @description： 损益确认状态
 */
public enum PlConfirmStatusEnum {
    Confirmed("Confirmed"),
    ToBeConfirmed("ToBeConfirmed"),
    None("None");

    private final String value;

    PlConfirmStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
