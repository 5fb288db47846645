/* Stand-in for the shared treasury library's methods of moving a date off a non-business day. */
package kd.tmc.fbp.common.enums;

public enum AdjustMethodEnum {
    /** Keep the date. */
    no_adjust,
    /** The next business day. */
    forward,
    /** The previous business day. */
    backward,
    /** The next business day, or the previous one if the next is in the next month. */
    modify_forward,
    /** The previous business day, or the next one if the previous is in the previous month. */
    modify_backward;

    public String getValue() {
        return name();
    }

    /** The method of this value, or null if there is none. */
    public static AdjustMethodEnum getEnumByValue(String value) {
        for (AdjustMethodEnum e : values()) {
            if (e.name().equals(value)) {
                return e;
            }
        }
        return null;
    }
}
