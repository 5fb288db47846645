package kd.tmc.tm.formplugin.business;

import org.junit.Test;

import kd.tmc.tm.formplugin.Scenario;

public class ForexExpireDeyEditTest {

    private static Scenario run(String scenario) {
        return Scenario.run("examples/data.json", "business/data.json", "business/" + scenario);
    }

    /** EXD-1: a window forward: bizdate today, no deliverydate, pickers bounded; a later bizdate clears an earlier deliverydate. */
    @Test
    public void defaultsAndBoundsTheDeliveryDates() {
        run("expiredey_forward.json").shows(
                "tradebill = tm_forex_forward#203(FX-FWD-02)", "date_src = 2026-03-10", "enddate_src = 2026-03-31",
                "bizdate = 2026-03-02", "bizdate min date 2026-01-20", "bizdate max date 2026-03-31",
                "deliverydate min date 2026-03-10",
                "deliverydate = 2026-03-12", "bizdate = 2026-03-20", "deliverydate = null", "deliverydate min date 2026-03-20");
    }

    /** EXD-2: market rate at bizdate, P&L of a sold non-deliverable forward in its settle currency and in the base currency. */
    @Test
    public void computesTheRateAndPl() {
        run("expiredey_forward.json").shows(
                "execexrate = 7.15", "plcurrency = bd_currency#2(USD)", "basecurrency = bd_currency#1(CNY)",
                "basefq = \"USD/CNY\"", "baseexrate = 7.15", "plamt = -4.9", "baseplamt = -35.04",
                "bizdate = 2026-02-27", "execexrate = 7.1", "plamt = -1.41", "baseplamt = -10.08");
    }

    /** EXD-2: a swap's far leg books P&L when the setting asks for it, with the sign reversed. */
    @Test
    public void negatesTheSwapFarLegPl() {
        run("expiredey_swap.json").shows(
                "execexrate = 7.15", "plamt = -20", "deliverydate = 2026-03-20", "plcurrency = bd_currency#1(CNY)",
                "bizamt1 = 600", "plamt = -12");
    }

    /** EXD-3: spot P&L panels by base currency; a forward hides plsettledate; a swap without P&L hides fp_pnl. */
    @Test
    public void showsThePanelsThatFit() {
        run("expiredey_panels.json").shows("deliverydate = 2026-03-04", "isplconfirm visible false",
                "tradebill = tm_forex#201(FX-SPOT-01)", "fp_pnl visible false").lacks("execexrate");
        run("expiredey_forward.json").shows("plsettledate visible false", "fieldsetpanelap visible false");
        run("expiredey_swap_nopl.json").shows("plsettledate visible false", "fp_pnl visible false").lacks("plamt");
    }
}
