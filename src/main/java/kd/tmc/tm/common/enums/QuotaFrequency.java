/*
 * Lists the quote frequencies of a reference rate, and Day carries the stored code that getValue
 * returns.
 */
package kd.tmc.tm.common.enums;

/**
 * @description： 参考利率采报频率：按日
 */
public enum QuotaFrequency {
    Day("Day");

    private final String value;

    QuotaFrequency(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
