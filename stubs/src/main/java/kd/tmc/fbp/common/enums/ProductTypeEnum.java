/*
 * Stand-in for the shared treasury library's product types (tbd_tradetype): the pk as text, the
 * product number, and the form and entity of the product's trade bill.
 */
package kd.tmc.fbp.common.enums;

public enum ProductTypeEnum {
    FOREXSPOT("1001", "FOREXSPOT", "tm_forex"),
    FOREXFORWARD("1002", "FOREXFORWARD", "tm_forex_forward"),
    FOREXSWAPS("1003", "FOREXSWAPS", "tm_forex_swaps"),
    FOREXOPTION("1004", "FOREXOPTION", "tm_forex_options"),
    STRUCTDEPOSIT("1005", "STRUCTDEPOSIT", "tm_structdeposit"),
    SWAP("1006", "SWAP", "tm_rateswap"),
    FORWRATEAGREE("1007", "FORWRATEAGREE", "tm_forwrateagree");

    private final String id;
    private final String value;
    private final String formId;

    ProductTypeEnum(String id, String value, String formId) {
        this.id = id;
        this.value = value;
        this.formId = formId;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public String getFormId() {
        return formId;
    }

    public String getEntity() {
        return formId;
    }

    public static ProductTypeEnum getEnumById(String id) {
        for (ProductTypeEnum type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }
}
