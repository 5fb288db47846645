package kd.tmc.tm.formplugin.business;

import org.junit.Test;

import kd.tmc.tm.formplugin.Scenario;

public class BizBillAlterFormPluginTest {

    private static Scenario run(String scenario) {
        return Scenario.run("examples/data.json", "business/data.json", "business/alter.json", "business/" + scenario);
    }

    /** ALD-1: a defer's date and rate are filled and required; the date starts after the original date. */
    @Test
    public void showsTheDialogFilledAndBounded() {
        run("alter_defer.json").shows("operate = \"defer\"", "deydate = 2026-04-04", "deydate must input true",
                "deferexrate = 7.15", "deferexrate must input true", "deydate min date 2026-03-17").lacks("maudateexrate");
    }

    /** ALD-1: an early delivery's range runs from the parent's bizdate to the day before its end date. */
    @Test
    public void boundsAnEarlyDeliveryRange() {
        run("alter_maudate.json").shows("isdaterange = true", "deydate_start = 2026-03-05", "deydate_end = 2026-03-20",
                "deydaterange must input true", "maudateexrate = 7.08", "maudateexrate must input true",
                "deydaterange min date 2026-03-02", "deydaterange max date 2026-03-30");
    }

    /** ALD-2: btnok returns the dates and rate and closes the dialog. */
    @Test
    public void returnsTheNewDatesAndRate() {
        run("alter_maudate.json").shows("> {\"click\":\"btnok\"}", "returns {deydate_start=", "maudateexrate=7.1}",
                "closes tm_businessbill_modify");
    }
}
