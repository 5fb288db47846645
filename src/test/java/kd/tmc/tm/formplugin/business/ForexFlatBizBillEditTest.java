package kd.tmc.tm.formplugin.business;

import org.junit.Test;

import kd.tmc.tm.formplugin.Scenario;

public class ForexFlatBizBillEditTest {

    private static Scenario run(String scenario) {
        return Scenario.run("examples/data.json", "business/data.json", "business/" + scenario);
    }

    /** FLT-1: bizdate today within the trade's window; plsettledate follows it and may not precede it. */
    @Test
    public void defaultsAndBoundsTheCloseOutDate() {
        run("flat_forward.json").shows(
                "bizdate = 2026-03-02", "plsettledate min date 2026-03-02", "plsettledate = 2026-03-02",
                "bizdate min date 2026-01-15", "bizdate max date 2026-03-16",
                "bizdate = 2026-03-01", "plsettledate min date 2026-03-01", "plsettledate = 2026-03-01");
    }

    /** FLT-2: closing a bought forward takes the bid for its delivery date, then the spot bid of an earlier bizdate. */
    @Test
    public void fetchesTheCloseOutRate() {
        run("flat_forward.json").shows("execexrate = 7.18", "plamt = 130", "bizdate = 2026-03-01", "execexrate = 7.1", "plamt = 50");
    }

    /** FLT-1/2/3: a swap's far leg defaults to today up to its own delivery date, is closed at that date's offer, and its P&L is negated. */
    @Test
    public void closesTheSwapFarLeg() {
        run("flat_swap.json").shows("bizdate = 2026-03-02", "execexrate = 7.21", "plamt = -80", "plcurrency = bd_currency#1(CNY)");
    }

    /** FLT-2: with the auto rate off no rate is fetched; a typed rate gives the P&L. */
    @Test
    public void keepsTheTypedRateWhenAutoRateIsOff() {
        run("flat_manual.json").lacks("execexrate = 7.18").shows("execexrate = 7.1", "plamt = 50");
    }

    /** FLT-3: a non-deliverable forward's P&L in its settle currency and in the base currency, following amount and base rate. */
    @Test
    public void computesTheCloseOutPl() {
        run("flat_ndf.json").shows(
                "execexrate = 7.17", "plcurrency = bd_currency#2(USD)", "basefq = \"USD/CNY\"",
                "baseexrate = 7.15", "plamt = -6.28", "baseplamt = -44.9",
                "bizamt1 = 200", "plamt = -2.51", "baseplamt = -17.95", "baseexrate = 7", "baseplamt = -17.57");
    }
}
