package kd.tmc.tm.formplugin.forexward;

import org.junit.Test;

import kd.tmc.tm.formplugin.Scenario;

public class ForexFwardAdjustPluginTest {

    private static Scenario run(String scenario) {
        return Scenario.run("examples/data.json", "forexward/" + scenario);
    }

    /** FWA-1: T+2 (CN calendar) + term, adjusted forward; range mode from both terms; a bizdate change moves all; back to one date, the long term is no longer required. */
    @Test
    public void derivesTheDeliveryDatesFromTheTerms() {
        run("forward_dates.json").shows(
                "settledate = 2026-04-04", "adjustsettledate = 2026-04-07", "settledate min date 2026-03-05",
                "term = \"3m\"", "settledate = 2026-06-04",
                "isdaterange = true", "settledate_start = 2026-06-04", "settledate = null", "adjustsettledate = null",
                "settledaterange min date 2026-03-05", "term_end must input true",
                "term_end = \"6m\"", "settledate_end = 2026-09-04",
                "bizdate = 2026-03-04", "settledate_start = 2026-06-09", "settledate_end = 2026-10-15",
                "settledaterange min date 2026-03-10",
                "isdaterange = false", "settledate = 2026-06-09", "term_end must input false");
    }

    /** FWA-1: a new bill from a request note keeps its dates. */
    @Test
    public void keepsTheDatesOfARequestNoteBill() {
        run("forward_reqnote.json").shows("settledate = 2026-05-05", "adjustsettledate = null");
    }

    /** FWA-2: an edited end date gives the long term back and its adjusted date. */
    @Test
    public void derivesTheTermFromTheDate() {
        run("forward_dates.json").shows("settledate_end = 2026-10-10", "term_end = \"7m6d\"", "adjsettledate_end = 2026-10-12");
    }

    /** FWA-3: each bad term, date or range is rejected with its message. */
    @Test
    public void rejectsBadTermsAndDates() {
        run("forward_checks.json").shows(
                "期限格式不正确", "the entry of term is rejected",
                "tip: 期限需大于等于1d。", "the entry of term is rejected",
                "tip: 交易日期不能为空。", "the entry of bizdate is rejected",
                "tip: 交割日不能为空。", "the entry of settledate is rejected",
                "tip: 短期限需小于等于长期限。", "the entry of term is rejected",
                "tip: 长期限需大于等于短期限。", "the entry of term_end is rejected",
                "tip: 交割日区间不能为空。", "the entry of settledaterange is rejected");
    }
}
