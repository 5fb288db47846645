package kd.tmc.tm.formplugin.requestnote;

import org.junit.Test;

import kd.tmc.tm.formplugin.Scenario;

public class ReqNoteSpotEditTest {
    private static final String[] SPOT = {"examples/data.json", "requestnote/data.json", "requestnote/spot.json"};

    /** RNS-1: base-currency lookups by business type, the default currency, one amount side only. */
    @Test
    public void choosesTheCurrenciesAndAmounts() {
        Scenario.run(SPOT).shows("lookup on spotcurrencytypein lists [USD, EUR]",
                "spotbusinesstype[0] = \"buy\"", "spotcurrencytypeout[0] = bd_currency#1(CNY)",
                "lookup on spotcurrencytypeout lists [CNY, HKD]",
                "spotamountout[0] = 7000", "spotamountin[0] = 0",
                "spotbusinesstype[0] = \"sell\"", "spotcurrencytypein[0] = bd_currency#1(CNY)", "spotcurrencytypeout[0] = null");
    }

    /** RNS-2: a quotation that no longer fits the currencies is cleared, with the rate bounds. */
    @Test
    public void setsTheExpectedRateRange() {
        Scenario.run(SPOT).shows("spotexpectratetop[0] = 7.2", "spotcurrencytypeout[0] = bd_currency#3(EUR)",
                "spotexchangequotation[0] = \"\"", "spotexpectratebottom[0] enable false", "spotexpectratetop[0] enable false",
                "spotexpectratebottom[0] = 0", "spotexpectratetop[0] = 0");
    }

    /** RNS-3: the applied delivery date is two working days after the trade date. */
    @Test
    public void defaultsTheDeliveryDate() {
        Scenario.run(SPOT).shows("spotapplydeliverydate[0] = 2026-03-10", "spotapplydeliverydate[1] = 2026-03-11",
                "spbizdate[1] = 2026-03-13", "spotapplydeliverydate[1] = 2026-03-17",
                "spotapplydeliverydate[0] = 2026-03-13");
    }

    /** Checks: bottom above top; a delivery date before the trade date or without one. */
    @Test
    public void rejectsBadRatesAndDeliveryDates() {
        Scenario.run(SPOT).shows("spotexpectratetop[0] = 7", "tip: 下限不能大于上限。", "spotexpectratetop[0] = 0",
                "tip: 交割日不能小于交易日。", "the entry of spotapplydeliverydate is rejected",
                "tip: 请先输入交易日。", "the entry of spotapplydeliverydate is rejected");
    }
}
