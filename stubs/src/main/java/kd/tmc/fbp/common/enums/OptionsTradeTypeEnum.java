/* Stand-in for the shared treasury library's option trade type. */
package kd.tmc.fbp.common.enums;

public enum OptionsTradeTypeEnum {
    call("call"), put("put");

    private final String value;

    OptionsTradeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
