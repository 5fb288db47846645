/* Stand-in for the shared treasury library's trade bill status (billstatus values; SURVIVAL: a live trade). */
package kd.tmc.fbp.common.enums;

public enum TcBillStatusEnum {
    SAVE("A"), SUBMIT("B"), AUDIT("C"), SURVIVAL("D");

    private final String value;

    TcBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
