/* Stand-in for the shared treasury library's P&L calculation methods (plcalcmethod values). */
package kd.tmc.fbp.common.enums;

public enum PlCalcMethodEnum {
    CURRENT_VALUE_NETTING("current_value_netting");

    private final String value;

    PlCalcMethodEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
