package kd.tmc.tm.formplugin.reqlimit;

import org.junit.Test;

import kd.tmc.tm.formplugin.Scenario;

public class ReqLimitEditTest {

    private static Scenario run(String file) {
        return Scenario.run("examples/data.json", "reqlimit/data.json", "reqlimit/" + file);
    }

    /** RLE-1: start + term gives the end, start + end the term; a new applydate clears both periods. */
    @Test
    public void keepsThePeriodsConsistent() {
        run("limit_periods.json").shows(
                "valistdate min date 2026-03-02", "setstdate min date 2026-03-02",
                "valistdate = 2026-03-10", "valienddate min date 2026-03-10",
                "valiterm = \"6m\"", "valienddate = 2026-09-10",
                "setenddate = 2026-06-25", "setterm = \"3m15d\"",
                "valienddate = 2027-03-10", "valiterm = \"1y\"",
                "applydate = 2026-03-05", "valistdate = null", "valienddate = null", "valiterm = \"\"",
                "setstdate = null", "setenddate = null", "setterm = \"\"", "valistdate min date 2026-03-05");
    }

    /** RLE-1 check: a term cleared while its start is empty only tells the user to fill the start. */
    @Test
    public void tipsWhenATermChangesWithoutItsStart() {
        run("limit_no_start.json").shows("> {\"set\":\"valiterm\",\"value\":\"\"}", "valiterm = \"\"", "tip: 先填写“生效日期”。");
    }

    /** RLE-2: a malformed term, and a term or end date without its start, are rejected. */
    @Test
    public void rejectsBadTermsAndEndsWithoutStart() {
        run("limit_no_start.json").shows(
                "tip: 期限格式不正确", "the entry of valiterm is rejected",
                "tip: 先填写“交易开始日期”。", "the entry of setterm is rejected",
                "tip: 先填写“交易开始日期”。", "the entry of setenddate is rejected");
    }

    /** RLE-3: forex product types only; currencies not used on another row. */
    @Test
    public void narrowsTheLookups() {
        run("limit_lookups.json").shows(
                "lookup on producttype lists [FOREXSPOT, FOREXFORWARD, FOREXSWAPS, FOREXOPTION]",
                "lookup on currency lists [CNY, EUR]",
                "lookup on currency lists [CNY]");
    }

    /** RLE-4: lookupuse lists the usage records of this limit in a new tab. */
    @Test
    public void opensTheUsageList() {
        run("limit_lookups.json").shows("operation lookupuse succeeded",
                "shows form bos_list (MainNewTabPage) listing tm_reqlimit_use params \"{limitbillId=500}\"");
    }
}
