package kd.tmc.tm.formplugin.forex;

import org.junit.Test;

import kd.tmc.tm.formplugin.Scenario;

public class ForexSpotAdjustPluginTest {

    /** SPA-1: settledate = bizdate + settledelay working days of the chosen calendar, not before bizdate. */
    @Test
    public void derivesTheSettleDate() {
        Scenario.run("examples/data.json", "forex/spot_settle.json").shows(
                "> open tm_forex", "settledate = 2026-03-04",
                "bizdate = 2026-03-04", "settledate min date 2026-03-04", "settledate = 2026-03-09",
                "settledelay = 1", "settledate = 2026-03-06",
                "workcalendar = tbd_workcalendar#51(US)", "settledate = 2026-03-05");
    }

    /** SPA-2: an edited settledate gives the delay back; a non-working day is kept with a warning. */
    @Test
    public void backComputesTheSettleDelay() {
        Scenario.run("examples/data.json", "forex/spot_settle.json").shows(
                "settledate = 2026-03-10", "settledelay = 3",
                "settledate = 2026-03-07", "tip: 注意：选择的交割日期为非工作日。", "settledelay = 1",
                "> print", "settledate = 2026-03-07");
    }
}
