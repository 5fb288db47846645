/*
 * Lists the option exercise styles, and european carries the stored code that getValue returns.
 */
package kd.tmc.tm.common.enums;

/**
 * @description： 期权类型
 */
public enum OptionTypeEnum {
    european("european");

    private final String value;

    OptionTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
