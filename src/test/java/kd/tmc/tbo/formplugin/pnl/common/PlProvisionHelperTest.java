package kd.tmc.tbo.formplugin.pnl.common;

import org.junit.Test;

import kd.tmc.tm.formplugin.Scenario;

public class PlProvisionHelperTest {

    private static Scenario run(String file) {
        return Scenario.run("examples/data.json", "pnl/data.json", "pnl/coderule.json", "pnl/" + file);
    }

    /** PPH-1: an unsaved provision bill, one row per P&L record, rounded amounts, distinct trade types, total and number. */
    @Test
    public void buildsTheProvisionBill() {
        run("provision.json").shows(
                "returns tbo_pl_provision#", "type = \"provision\"", "writeoffstatus = \"unwriteoff\"", "provisiondate = 2026-03-31",
                "billstatus = \"A\"", "org = bos_org#100(ORG01)", "plcurrency = bd_currency#2(USD)", "localcurrency = bd_currency#1(CNY)",
                "entryentity[0].plinfo = tbo_plinfo#1(PL-001)", "entryentity[0].plcurrencyfloatplamt = 1000.46",
                "entryentity[0].localcurrencyfloatplamt = 7100.12",
                "entryentity[1].localcurrencyfloatplamt = 500", "entryentity[2].localcurrencyfloatplamt = 0",
                "tradetypes = [1002, 1006, 1001]", "totalprovisionamt = 1700.46", "billno = \"JT-0007\"");
    }

    /** PPH-1: the local amount of netting options, non-deliverable or local-leg forex trades, and rate trades. */
    @Test
    public void choosesTheLocalAmount() {
        run("provision_local.json").shows(
                "entryentity[0].localcurrencyfloatplamt = 286", "entryentity[1].localcurrencyfloatplamt = 358",
                "entryentity[2].localcurrencyfloatplamt = 60", "entryentity[3].localcurrencyfloatplamt = 501");
    }

    /** PPH-1 checks: missing currencies, trade legs or calc method, a zero total, no code rule. */
    @Test
    public void refusesIncompleteRecords() {
        run("no_local.json").shows("exception: KDBizException: 单据PL-008：“本位币”不能为空。").lacks("PL-001：");
        run("no_buy.json").shows("exception: KDBizException: 单据PL-009：“买入币种”不能为空。");
        run("no_method.json").shows("exception: KDBizException: 单据PL-010：“损益计算方式”不能为空。");
        run("zero.json").shows("exception: KDBizException: 损益单浮动损益合计金额为0，无法生成计提单。");
        Scenario.run("examples/data.json", "pnl/data.json", "pnl/provision.json")
                .shows("exception: KDBizException: 请确认已正确设置损益计提单据编号规则。");
    }

    /** PPH-2: each source record is marked provisioned and linked to the new bill. */
    @Test
    public void marksTheSourceRecords() {
        run("provision.json").shows(
                "changed tbo_plinfo#1(PL-001) plprovisioncurrency = bd_currency#2(USD)",
                "changed tbo_plinfo#1(PL-001) plprovisionamt = 1000.46", "changed tbo_plinfo#1(PL-001) provision = \"1\"",
                "changed tbo_plinfo#1(PL-001) plprovisioninfo = 1000000003",
                "changed tbo_plinfo#3(PL-003) plprovisioninfo = 1000000003");
    }
}
