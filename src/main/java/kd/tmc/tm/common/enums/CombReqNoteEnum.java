/*
 * Maps each product of a combined request note to the name of its entry and to the buy and sell
 * currency fields inside that entry. Code can then loop over the three products the same way.
 */
package kd.tmc.tm.common.enums;

/**
 * @description： 组合交易申请单的产品分录及其买入、卖出币种字段
 */
public enum CombReqNoteEnum {
    /**
     * These names match the spot, forward and option names used by ReqNoteHelper, and swaps has no
     * constant here.
     */
    SPOT("spotinfo", "spotcurrencytypein", "spotcurrencytypeout"),
    FORWARD("forwardinfo", "currencytypein", "currencytypeout"),
    OPTIONS("optionsinfo", "opcurrin", "opcurrout");

    private final String entryName;
    private final String entryBuyCurrName;
    private final String entrySellCurrName;

    CombReqNoteEnum(String entryName, String entryBuyCurrName, String entrySellCurrName) {
        this.entryName = entryName;
        this.entryBuyCurrName = entryBuyCurrName;
        this.entrySellCurrName = entrySellCurrName;
    }

    public String getEntryName() {
        return entryName;
    }

    public String getEntryBuyCurrName() {
        return entryBuyCurrName;
    }

    public String getEntrySellCurrName() {
        return entrySellCurrName;
    }
}
