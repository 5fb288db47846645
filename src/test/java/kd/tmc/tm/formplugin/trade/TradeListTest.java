package kd.tmc.tm.formplugin.trade;

import org.junit.Test;

import kd.tmc.tm.formplugin.Scenario;

public class TradeListTest {

    private static Scenario run(String scenario) {
        return Scenario.run("examples/data.json", "trade/list_data.json", "trade/" + scenario);
    }

    /** TRL-1: a trade opens in its product's form once the view permission on its org is granted for that product. */
    @Test
    public void opensATradeInItsProductForm() {
        run("open_row.json").shows(
                "{\"openRow\":501}", "shows form tm_forex (MainNewTabPage, EDIT) pk 501",
                "{\"openRow\":502}", "shows form tm_forex_forward (MainNewTabPage, EDIT) pk 502");
    }

    /** TRL-1 check: org 101 grants the forward entity only, so its spot deal, forward-rate agreement and structured deposit are refused. */
    @Test
    public void refusesATradeOfAnOrgWithoutPermission() {
        run("open_row_refused.json").shows("{\"openRow\":505}", "exception: KDBizException: 您没有组织“分部”下“外汇即期”的权限。",
                "{\"openRow\":507}", "exception: KDBizException: 您没有组织“分部”下“远期利率协议”的权限。",
                "{\"openRow\":508}", "exception: KDBizException: 您没有组织“分部”下“结构性存款”的权限。")
                .lacks("shows form");
    }

    /** TRL-2: several P&L records open as a list of the first one's form, one opens read-only in a new tab. */
    @Test
    public void viewsThePlOfTheSelectedTrades() {
        run("view_pl.json").shows(
                "shows form bos_listf7 (Modal) \"损益信息列表\" listing tbo_plinfo_forexfwd_l where tradebill in [501, 503] params \"{trade_org_ids=[100]}\"",
                "{\"select\":[503]}", "shows form tbo_plinfo_forexoption_l (MainNewTabPage, VIEW) pk 603 \"损益信息\"");
    }

    /** TRL-2 checks: nothing selected, a trade without P&L, and no permission on the orgs (several orgs, then one). */
    @Test
    public void refusesPlThatCannotBeShown() {
        run("view_pl_refused.json").shows(
                "tip: 请选择要执行的数据。",
                "{\"select\":[501,504]}", "tip: 已选交易的单据状态下损益尚未生成，无法查看损益，请重新选择单据。",
                "{\"select\":[501,505]}", "tip: 无该组织损益信息的“查看”权限。",
                "{\"select\":[505]}", "tip: 无该组织损益信息的“查看”权限。").lacks("shows form");
    }

    /** TRL-3: combined trades submit with WF = TRUE, ordinary ones without variables. */
    @Test
    public void submitsCombinedAndOrdinaryTradesApart() {
        run("submit.json").shows(
                "{\"select\":[501,502]}", "submit with variables {WF=TRUE}", "operation submit succeeded",
                "{\"select\":[503,504]}\n> {\"op\":\"submit\"}\n  operation submit succeeded",
                "tm_trade#*.billstatus = [\"B\", \"B\", \"B\", \"B\", \"\", \"\"]");
    }

    /** TRL-3 check: combined and non-combined trades together are not submitted. */
    @Test
    public void refusesAMixedSubmit() {
        run("submit_mixed.json").shows("tip: 组合审批和非组合审批不能一起提交，请检查。", "operation submit cancelled",
                "tm_trade#501.billstatus = \"\"");
    }

    /** TRL-4: a pick list has no links and no double-click; options expiring the same day pass OK. */
    @Test
    public void picksOptionsForACombination() {
        run("pick_options.json").shows(
                "columns [billno, org, protecttype, composeaudit]", "double-click disabled",
                "{\"click\":\"btnok\"}", "returns [503, 504]", "closes bos_list");
    }

    /** TRL-4 check: options expiring on different days are refused, but only when picking an option combination. */
    @Test
    public void refusesOptionsExpiringOnDifferentDays() {
        run("pick_options_refused.json").shows("error: 所选期权的到期日不一致，不能组合。", "click on btnok cancelled").lacks("returns");
        run("pick_comb.json").shows("columns [billno, org, protecttype, composeaudit]", "double-click disabled", "returns [503, 506]");
    }

    /** TRL-5: the trade setting of the list's own bill form picks the product type shown. */
    @Test
    public void showsTheConfiguredProductTypeOnly() {
        run("tradeset.json").shows("list shows 2 rows where [protecttype.id = 1001]", "row 501:", "row 505:");
    }

    /** TRL-6: the read-only variant hides its edit buttons; a trace-query opening empties the filter panel. */
    @Test
    public void presentsTheReadOnlyAndTraceQueryVariants() {
        run("readonly.json").shows("filter panel []", "tblnew visible false", "tbldel visible false", "tblsubmit visible false",
                "tblcheck visible false", "bar_tradecfg visible false", "uploadattach visible false", "bar_trace visible false",
                "bar_viewflow visible false", "tblprint visible false", "baritemap visible false");
    }
}
