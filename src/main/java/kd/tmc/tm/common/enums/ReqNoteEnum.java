/*
 * Lists the product types of a request note. Each constant takes its number from the matching
 * ProductTypeEnum constant, so the codes are defined in one place only.
 */
package kd.tmc.tm.common.enums;

import kd.tmc.fbp.common.enums.ProductTypeEnum;

/**
 * @description： 外汇申请单的产品类型（按产品类型编码）
 */
public enum ReqNoteEnum {
    FOREXSPOT(ProductTypeEnum.FOREXSPOT.getValue()),
    FOREXFORWARD(ProductTypeEnum.FOREXFORWARD.getValue()),
    FOREXSWAPS(ProductTypeEnum.FOREXSWAPS.getValue()),
    FOREXOPTION(ProductTypeEnum.FOREXOPTION.getValue());

    private final String number;

    ReqNoteEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
