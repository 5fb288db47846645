/* Stand-in for the shared treasury library's kinds of a trade's working calendar. */
package kd.tmc.fbp.common.enums;

public enum CalendarTypeEnum {
    WORKING_PLAN("workingplan"), TBD_CALENDAR("tbdcalendar");

    private final String value;

    CalendarTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
