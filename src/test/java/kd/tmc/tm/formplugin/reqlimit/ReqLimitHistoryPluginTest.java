/*
 * Tests the request-limit history view by replaying one scenario over shared example and module
 * data through Scenario.run, then matching lines of the resulting transcript. Both tests replay
 * the same history.json, so each checks a different slice of one run.
 */
package kd.tmc.tm.formplugin.reqlimit;

import org.junit.Test;

import kd.tmc.tm.formplugin.Scenario;

public class ReqLimitHistoryPluginTest {

    /**
     * Takes no argument, unlike the sibling tests' helpers, because this class has a single
     * scenario file.
     */
    private static Scenario run() {
        return Scenario.run("examples/data.json", "reqlimit/data.json", "reqlimit/history.json");
    }

    /** RLH-1: the history tab lists the versions; apply no and version open the request and the titled version view. */
    @Test
    public void listsTheVersions() {
        // Row-level values of both versions are checked before the two clicks; the second click
        // must open the limit bill 500 as a view carrying openHistoryId 702.
        run().shows(
                "h_version[0] = 1", "a_org[0] = bos_org#100(ORG01)", "a_producttype[0] = [1002]",
                "a_creator[0] = bos_user#1(U01)", "a_modifier[0] = bos_user#1(U01)", "a_modifytime[0] = 2026-01-05",
                "h_applybillno[0] = \"CHG-001\"", "h_version[1] = 2", "a_modifier[1] = bos_user#2(U02)",
                "> {\"click\":\"h_applybillno\"}", "shows form tm_reqlimit_chgapply (MainNewTabPage, VIEW) pk 602",
                "> {\"click\":\"h_version\"}", "shows form tm_reqlimit (MainNewTabPage, VIEW) pk 500 \"外汇交易额度单历史版本明细\" params \"{openHistoryId=702",
                "bar_save visible false", "bar_print visible false");
    }

    /** RLH-2: a version shows its changes against the next version, the latest against the current bill. */
    @Test
    public void highlightsTheChangesOfAVersion() {
        // The chained lacks call requires the same run to contain no billstatus highlight line.
        run().shows(
                "openHistoryId=702", "setterm = \"6m\"", "modifytime highlighted true", "setenddate highlighted true",
                "setterm highlighted true", "entryentity rows [0] colour", "tab_history visible false", "attachmentpanel enable false",
                "entryentity.limitamt = [2000000, 1000000]",
                "openHistoryId=701", "valiterm = \"6m\"", "valiterm highlighted true", "modifier highlighted true",
                "valienddate highlighted true", "entryentity rows [0] colour", "tab_history visible false",
                "> print", "entryentity.limitamt = [1000000, 1000000]")
                .lacks("billstatus highlighted");
    }
}
