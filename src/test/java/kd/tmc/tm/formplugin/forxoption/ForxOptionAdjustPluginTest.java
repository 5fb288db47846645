package kd.tmc.tm.formplugin.forxoption;

import org.junit.Test;

import kd.tmc.tm.formplugin.Scenario;

public class ForxOptionAdjustPluginTest {

    private static final String DATA = "examples/data.json";

    /** OPA-1: settledate = bizdate + settledelay working days + term, adjusted by the calendar and the method (the form's default forward). */
    @Test
    public void derivesTheDeliveryDates() {
        Scenario.run(DATA, "forxoption/opa_dates.json").shows(
                "> open tm_forex_options", "dateadjustmethod = \"forward\"", "settledate min date 2026-03-02", "settledate = 2026-06-04", "adjustsettledate = 2026-06-04",
                "term = \"1m\"", "settledate = 2026-04-04", "adjustsettledate = 2026-04-07",
                "dateadjustmethod = \"backward\"", "adjustsettledate = 2026-04-03",
                "settledelay = 1", "settledate = 2026-04-03",
                "bizdate = 2026-03-04", "settledate min date 2026-03-04", "settledate = 2026-04-06",
                "workcalendar = tbd_workcalendar#51(US)", "adjustsettledate = 2026-04-06");
    }

    /** OPA-2: an edited delivery date gives the delay (at most 2) and the term from T+2 back; the other dates follow. */
    @Test
    public void backComputesTheDelayAndTerm() {
        Scenario.run(DATA, "forxoption/opa_back.json").shows(
                "settledate = 2026-03-03", "settledelay = 1", "term = \"-1d\"", "adjexpiredate = 2026-03-02", "premiumdate = 2026-03-03",
                "settledate = 2026-06-10", "settledelay = 2", "term = \"3m6d\"", "adjustsettledate = 2026-06-10",
                "adjexpiredate = 2026-06-08", "premiumdate = 2026-03-04");
    }

    /** OPA-3: adjexpiredate = adjustsettledate - settledelay working days, picked within [bizdate, adjustsettledate]; premiumdate = bizdate + delay. */
    @Test
    public void setsTheExpiryAndPremiumDates() {
        Scenario.run(DATA, "forxoption/opa_dates.json").shows(
                "adjexpiredate = 2026-06-02", "adjexpiredate min date 2026-03-02", "adjexpiredate max date 2026-06-04", "premiumdate = 2026-03-04",
                "settledelay = 1", "adjexpiredate = 2026-04-02", "premiumdate = 2026-03-03",
                "adjustsettledate = 2026-04-10", "adjexpiredate = 2026-04-09", "adjexpiredate max date 2026-04-10");
    }
}
