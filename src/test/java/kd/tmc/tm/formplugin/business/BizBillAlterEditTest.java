package kd.tmc.tm.formplugin.business;

import org.junit.Test;

import kd.tmc.tm.formplugin.Scenario;

public class BizBillAlterEditTest {

    private static Scenario run(String scenario) {
        return Scenario.run("examples/data.json", "business/data.json", "business/alter.json", "business/" + scenario);
    }

    /** ALT-1: an unconfirmed alter of a defer bill waits for the dialog. */
    @Test
    public void asksForTheNewDatesAndRate() {
        run("alter_defer.json").shows("> {\"op\":\"alter\"}", "shows form tm_businessbill_modify (Modal)", "operation alter cancelled");
    }

    /** ALT-1: a bill that is neither a defer nor an early delivery gets no dialog. */
    @Test
    public void cancelsTheAlterOfOtherBills() {
        run("alter_other.json").shows("operation alter cancelled").lacks("shows form");
    }

    /** ALT-2: the returned date and rate are written, alter runs confirmed and warns of the changed rate. */
    @Test
    public void appliesTheAlterationAndWarns() {
        run("alter_defer.json").shows("closes tm_businessbill_modify", "operation refresh succeeded",
                "expireddate = 2026-04-10", "deliverydate = 2026-04-10", "spotrate_dey = 7.2", "operation alter succeeded",
                "tip: 展期汇率发生变更，需注意，浮动损益计算的汇率与历史数据计算的汇率不一致。",
                "tm_businessbill#401.expireddate = 2026-04-10", "tm_businessbill#401.spotrate_dey = 7.2");
    }

    /** ALT-2: an early delivery in range mode gets its range and the early-delivery warning. */
    @Test
    public void warnsOfAChangedEarlyDeliveryRate() {
        run("alter_maudate.json").shows("expired_start = 2026-03-06", "expired_end = 2026-03-25", "spotrate_dey = 7.1",
                "operation alter succeeded", "tip: 提前汇率发生变更，需注意，浮动损益计算的汇率与历史数据计算的汇率不一致。");
    }

    /** ALT-2: an unchanged rate alters without a warning. */
    @Test
    public void unchangedRateGivesNoWarning() {
        run("alter_samerate.json").shows("operation alter succeeded").lacks("tip:");
    }

    /** ALT-2: a dialog closed without data alters nothing. */
    @Test
    public void closedDialogAltersNothing() {
        run("alter_nodata.json").shows("closes tm_businessbill_modify").lacks("operation refresh").lacks("operation alter succeeded");
    }
}
