/*
 * Groups the start date, end date and term field names of each date range on the request limit
 * bill. getByTerm and getByEndDate find a group from a changed term field or end field, and
 * getStartName gives a localized label for the start field.
 */
package kd.tmc.tm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * @description： 起始日期、到期日期与期限的字段组
 */
public enum DateTermEnum {
    // 额度有效期
    TM_REQLIMIT_LIMITDATE("valistdate", "valienddate", "valiterm"),
    // 交易期间
    TM_REQLIMIT_TRADEDATE("setstdate", "setenddate", "setterm");

    private final String start;
    private final String end;
    private final String term;

    DateTermEnum(String start, String end, String term) {
        this.start = start;
        this.end = end;
        this.term = term;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public String getTerm() {
        return term;
    }

    /**
     * 起始日期的名称
     */
    public String getStartName() {
        // Only the validity range is labeled as the effective date, and every other group gets the
        // trade start label.
        if (this == TM_REQLIMIT_LIMITDATE) {
            return ResManager.loadKDString("生效日期", "DateTermEnum_0", "tmc-tm-common");
        }
        return ResManager.loadKDString("交易开始日期", "DateTermEnum_1", "tmc-tm-common");
    }

    /**
     * 按期限字段取字段组，没有则为null
     */
    public static DateTermEnum getByTerm(String termKey) {
        for (DateTermEnum value : values()) {
            // term is never null, so a null or unknown termKey simply finds no match and the
            // method returns null.
            if (value.term.equals(termKey)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 按到期日期字段取字段组，没有则为null
     */
    public static DateTermEnum getByEndDate(String endKey) {
        for (DateTermEnum value : values()) {
            // end is never null either, so an unmatched endKey falls through to the null result.
            if (value.end.equals(endKey)) {
                return value;
            }
        }
        return null;
    }
}
