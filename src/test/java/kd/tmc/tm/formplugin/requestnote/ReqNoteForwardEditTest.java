package kd.tmc.tm.formplugin.requestnote;

import org.junit.Test;

import kd.tmc.tm.formplugin.Scenario;

public class ReqNoteForwardEditTest {
    private static final String[] FORWARD = {"examples/data.json", "requestnote/data.json", "requestnote/forward.json"};

    /** RNF-1: a sell presets the base currency bought; lookups by side; one amount side only. */
    @Test
    public void choosesTheCurrenciesAndAmounts() {
        Scenario.run(FORWARD).shows("businesstype[1] = \"sell\"", "currencytypein[1] = bd_currency#1(CNY)",
                "lookup on currencytypein lists [CNY, HKD]", "lookup on currencytypeout lists [USD, EUR]",
                "amountin[1] = 3500", "amountout[1] = 0");
    }

    /** RNF-2: clearing a currency clears the quotation, which disables and clears the bounds. */
    @Test
    public void setsTheExpectedRateRange() {
        Scenario.run(FORWARD).shows("expectratebottom[1] = 7.3", "currencytypeout[1] = null",
                "exchangequotation[1] = \"\"", "expectratebottom[1] enable false", "expectratebottom[1] = 0");
    }

    /** RNF-3: the delivery mode clears the other mode's dates; a later trade date drops earlier dates. */
    @Test
    public void setsTheDeliveryDateOrRange() {
        Scenario.run(FORWARD).shows("isoptionaltraction[1] = true", "deliverydate[1] = null",
                "fobizdate[1] = 2026-05-10", "deliverystartdate[1] = null",
                "isoptionaltraction[1] = false", "deliveryenddate[1] = null");
    }

    /** Checks: bottom above top; a delivery date before the trade date. */
    @Test
    public void rejectsBadRatesAndDeliveryDates() {
        Scenario.run(FORWARD).shows("expectratetop[1] = 7.2", "tip: 下限不能大于上限。", "expectratetop[1] = 0",
                "deliverydate[0] = 2026-02-20", "tip: 交割日不能小于交易日。", "deliverydate[0] = null");
    }
}
