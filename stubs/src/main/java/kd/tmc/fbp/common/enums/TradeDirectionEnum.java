/* Stand-in for the shared treasury library's trade direction. */
package kd.tmc.fbp.common.enums;

public enum TradeDirectionEnum {
    buy("buy"), sell("sell");

    private final String value;

    TradeDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
