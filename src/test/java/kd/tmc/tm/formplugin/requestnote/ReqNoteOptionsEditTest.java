package kd.tmc.tm.formplugin.requestnote;

import org.junit.Test;

import kd.tmc.tm.formplugin.Scenario;

public class ReqNoteOptionsEditTest {
    private static final String[] OPTIONS = {"examples/data.json", "requestnote/data.json", "requestnote/options.json"};

    /** RNO-1: a buy presets the base currency sold; after a currency change opcurrency follows. */
    @Test
    public void choosesTheCurrencies() {
        Scenario.run(OPTIONS).shows("opbustype[0] = \"buy\"", "opcurrout[0] = bd_currency#1(CNY)",
                "lookup on opcurrin lists [USD, EUR]",
                "opcurrin[0] = bd_currency#3(EUR)", "opcurrency[0] = bd_currency#3(EUR)");
    }

    /** RNO-2: amount side and trade direction give the option direction, or the reverse. */
    @Test
    public void linksAmountSideAndDirections() {
        Scenario.run(OPTIONS).shows("opamtin[0] = 1000", "opdirect[0] = \"call\"", "opcurrency[0] = bd_currency#1(CNY)",
                "opamtout[0] = 7000", "opamtin[0] = 0", "opdirect[0] = \"put\"", "opcurrency[0] = bd_currency#2(USD)",
                "opdirect[1] = \"put\"", "tradedirect[1] = \"sell\"");
    }

    /** RNO-3: exerate only with a quotation; an opcurrency change clears the fee bounds. */
    @Test
    public void setsTheExerciseRateAndPremiumRange() {
        Scenario.run(OPTIONS).shows("opquote[0] = \"\"", "exerate[0] enable false", "exerate[0] = 0",
                "opcurrency[0] = bd_currency#3(EUR)", "opfeebottom[0] = 0");
    }

    /** RNO-4: a later trade date drops an earlier delivery date. */
    @Test
    public void setsTheDeliveryDate() {
        Scenario.run(OPTIONS).shows("opdeliverydate[0] = 2026-06-02", "opbizdate[0] = 2026-07-01", "opdeliverydate[0] = null");
    }

    /** Checks: fee bottom above top; a delivery date before the trade date. */
    @Test
    public void rejectsBadFeesAndDeliveryDates() {
        Scenario.run(OPTIONS).shows("opfeetop[0] = 40", "tip: 下限不能大于上限。", "opfeetop[0] = 0",
                "opdeliverydate[0] = 2026-02-27", "tip: 交割日不能小于交易日。", "opdeliverydate[0] = null");
    }
}
