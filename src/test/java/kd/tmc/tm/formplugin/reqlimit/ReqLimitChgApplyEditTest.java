package kd.tmc.tm.formplugin.reqlimit;

import org.junit.Test;

import kd.tmc.tm.formplugin.Scenario;

public class ReqLimitChgApplyEditTest {

    private static Scenario run(String file) {
        return Scenario.run("examples/data.json", "reqlimit/data.json", "reqlimit/" + file);
    }

    /** RLC-1: used amounts per currency from the limit bill, remaining = limit - used; an audited request keeps its own. */
    @Test
    public void showsUsedAndRemainingAmounts() {
        run("chgapply.json").shows(
                "> open tm_reqlimit_chgapply", "useamt[0] = 1200000", "remainamt[0] = 2800000", "remainamt[1] = 1500000",
                "limitamt[0] = 5000000", "remainamt[0] = 3800000",
                "entryentity.useamt = [1200000, 0, 0]", "entryentity.remainamt = [3800000, 1500000, 0]");
        run("chgapply_audited.json").lacks("useamt");
    }

    /** RLC-2: minimum dates, an earlier changedate cleared, start/end/term kept in step, a cleared start clears term and end. */
    @Test
    public void keepsThePeriodsConsistent() {
        run("chgapply.json").shows(
                "valistdate min date 2026-02-25", "changedate min date 2026-02-25", "changedate = null",
                "valistdate = 2026-04-01", "valienddate min date 2026-04-01", "valienddate = 2027-04-01",
                "valiterm = \"2y\"", "valienddate = 2028-04-01",
                "valienddate = 2028-10-01", "valiterm = \"2y6m\"",
                "setstdate = null", "setterm = \"\"", "setenddate = null");
    }

    /** RLC-3: a malformed term, and a term or end date without its start, are rejected. */
    @Test
    public void rejectsBadTermsAndEndsWithoutStart() {
        run("chgapply.json").shows(
                "tip: 先填写“交易开始日期”。", "the entry of setterm is rejected",
                "tip: 期限格式不正确", "the entry of valiterm is rejected",
                "tip: 先填写“交易开始日期”。", "the entry of setenddate is rejected");
    }
}
