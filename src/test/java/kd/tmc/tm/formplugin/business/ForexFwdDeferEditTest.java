package kd.tmc.tm.formplugin.business;

import org.junit.Test;

import kd.tmc.tm.formplugin.Scenario;

public class ForexFwdDeferEditTest {

    private static Scenario run(String scenario) {
        return Scenario.run("examples/data.json", "business/data.json", "business/" + scenario);
    }

    /** DEF-1: defaults and limits of a forward defer; a mode switch and a bizdate change clear the new dates. */
    @Test
    public void defaultsAndBoundsTheDeferralDates() {
        run("defer_forward.json").shows(
                "exratecalmtd = \"SrcPlusSwapPips\"", "bizdate = 2026-03-02", "bizdate max date 2026-03-31",
                "expireddate min date 2026-03-11", "plsettledate min date 2026-03-02", "plsettledate max date 2026-03-31",
                "isdaterange = true", "expiredrange min date 2026-03-11", "expireddate = null", "deliverydate = null",
                "bizdate = 2026-03-20", "expiredrange min date 2026-03-20", "plsettledate min date 2026-03-20",
                "expired_start = null", "expired_end = null", "deydate_start = null", "deydate_end = null");
    }

    /** DEF-1: a swap hides the range switch and its expiry minimum ignores bizdate. */
    @Test
    public void swapBillsUseTheSingleExpiry() {
        run("defer_swap.json").shows("expireddate min date 2026-03-21", "isdaterange visible false",
                "bizdate = 2026-03-19", "plsettledate min date 2026-03-19").lacks("expireddate min date 2026-03-19");
    }

    /** DEF-2: the new delivery dates are the expiry dates adjusted by the trade's calendar (04-04 Sat, 04-06 holiday). */
    @Test
    public void derivesTheDeliveryDates() {
        run("defer_forward.json").shows("expireddate = 2026-04-04", "deliverydate = 2026-04-07",
                "expired_start = 2026-04-01", "deydate_start = 2026-04-01", "expired_end = 2026-04-30", "deydate_end = 2026-04-30");
    }

    /** DEF-2: a trade without a date adjust method cannot adjust. */
    @Test
    public void failsWithoutADateAdjustMethod() {
        run("defer_noadjust.json").shows("expireddate = 2026-04-04", "exception: IllegalArgumentException");
    }

    /** DEF-3: the two methods, the deferral rate from the market, pips both ways, the rate caption. */
    @Test
    public void setsTheDeferralRateAndPips() {
        run("defer_forward.json").shows(
                "spotrate_dey = 7.08", "bizamt2 = 3540",
                "execexrate caption \"参考展期汇率\"", "exratecalmtd items [\"SrcPlusSwapPips\", \"RatePlusFwdPips\"]",
                "deliverydate = 2026-04-07", "spotrate_dey = 7.15", "pips = 700",
                "pips = 1000", "spotrate_dey = 7.18", "bizamt2 = 3590");
        run("defer_pl.json").shows("execexrate caption \"平仓远期汇率\"", "spotrate_dey = 1.082", "execexrate = 1.08", "pips = 20");
    }

    /** DEF-4: on a bill pushed without a P&L currency, close-and-reopen books P&L in the P&L currency and the base currency; the other method clears it. */
    @Test
    public void computesTheCloseAndReopenPl() {
        run("defer_pl.json").shows(
                "exratecalmtd = \"RatePlusFwdPips\"", "plcurrency = bd_currency#2(USD)", "basefq = \"USD/CNY\"", "baseexrate = 7.15",
                "fp_pnl visible true", "plamt = 10", "baseplamt = 71.5", "plsettledate = 2026-03-02",
                "bizamt1 = 2000", "plamt = 20", "baseplamt = 143",
                "exratecalmtd = \"SrcPlusSwapPips\"", "plcurrency = null", "fp_pnl visible false", "plsettledate = null",
                "execexrate = 0", "plsettledate visible false");
    }
}
