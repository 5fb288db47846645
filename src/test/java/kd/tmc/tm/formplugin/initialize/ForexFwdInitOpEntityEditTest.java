package kd.tmc.tm.formplugin.initialize;

import org.junit.Test;

public class ForexFwdInitOpEntityEditTest {

    /** FIO-1: a closing operation on a row with children is refused; early delivery is refused on any row of a non-deliverable trade. */
    @Test
    public void checksTheLifecycleOperation() {
        ForexFwdInitEditTest.run("fwd_op_operate.json").shows(
                "{\"set\":\"operate_op\",\"row\":0,\"value\":\"flat\"}", "tip: 请先删除子节点，再修改“生命周期操作”。",
                "the entry of operate_op is rejected",
                "{\"set\":\"operate_op\",\"row\":0,\"value\":\"bdelivery\"}", "tip: 请先删除子节点，再修改“生命周期操作”。",
                "tip: 交割方式为无本金交割时，不能进行“提前交割”生命周期操作。",
                "{\"set\":\"operate_op\",\"row\":1,\"value\":\"bdelivery\"}", "tip: 交割方式为无本金交割时，不能进行“提前交割”生命周期操作。",
                "{\"set\":\"operate_op\",\"row\":2,\"value\":\"bdelivery\"}", "tip: 交割方式为无本金交割时，不能进行“提前交割”生命周期操作。",
                "deliveryway = \"deliverable\"", "operate_op[2] = \"bdelivery\"",
                "operateentity.operate_op = [\"defer\", \"expiredey\", \"bdelivery\"]");
    }

    /** FIO-1 checks: operation and delivery dates outside the trade or parent window, an empty expiry date, defer and early dates. */
    @Test
    public void refusesDatesOutsideTheirWindow() {
        ForexFwdInitEditTest.run("fwd_op_dates.json").shows(
                "tip: “生命周期交易日”应大于或等于“2026-03-02”且小于或等于“2026-06-01”。",
                "tip: “生命周期交易日”应大于或等于“2026-04-01”且小于或等于“2026-07-01”。",
                "tip: “生命周期交易日”应大于或等于“2026-03-02”且小于“2026-06-01”。", "opdate_op[2] = 2026-04-01",
                "tip: 到期交割操作的交割日不能为空。", "tip: “交割日”应大于或等于“2026-05-04”。", "tip: “交割日”应大于“2026-06-01”。",
                "tip: “交割日”应早于“2026-06-01”。", "tip: “生命周期交易日”应早于“2026-06-01”。",
                "tip: “生命周期交易日”应小于或等于“2026-06-01”。", "tip: “生命周期交易日”应大于或等于“2026-03-02”。");
    }

    /** FIO-1 checks: amounts above the trade or parent, resamt above the amount, methods per operation, settle dates; flat/expiry cells refused silently. */
    @Test
    public void refusesAmountsMethodsAndSettleDates() {
        ForexFwdInitEditTest.run("fwd_op_amounts.json").shows(
                "tip: 金额应大于0且小于等于交易金额，请重新录入。", "tip: 金额应大于0且小于等于交易金额，请重新录入。", "amount_op[1] = 700",
                "the entry of resamt is rejected",
                "tip: 当生命周期操作为展期时计算方法只能选择“原合约汇率+掉期点”或“先平仓+再开仓”。", "calcmethod_op[0] = \"RatePlusFwdPips\"",
                "tip: “结算日”应大于或等于“2026-04-01”。", "tip: “结算日”应小于或等于“2026-06-01”。", "settledate_op[0] = 2026-05-04",
                "{\"set\":\"calcmethod_op\",\"row\":1,\"value\":\"Rate\"}\n  the entry of calcmethod_op is rejected",
                "{\"set\":\"exrate_op\",\"row\":1,\"value\":7.3}\n  the entry of exrate_op is rejected",
                "tip: 当生命周期操作为提前交割时，计算方法只能选择“原合约汇率-远期点”或“即期汇率”。",
                "tip: 当生命周期操作为提前时，计算方法只能选择“原合约汇率-掉期点”或“先平仓+再开仓”。",
                "operate_op[2] = \"flat\"", "\n  the entry of deliverydate_op is rejected", "\n  the entry of deliverydaterange_op is rejected",
                "operateentity.amount_op = [800, 700, 0]");
    }

    /** FIO-2: rows follow header and parent: expiry dates and rates, flat rate 0, methods, flat rate and settle date, P&L currency, dates. */
    @Test
    public void repairsRowsAfterChanges() {
        ForexFwdInitEditTest.run("fwd_op_refresh.json").shows(
                "operate_op[2] = \"expiredey\"", "deliverydate_op[2] = 2026-06-01", "exrate_op[2] = 7.1",
                "fwdexrate = 7.3", "exrate_op[2] = 7.3", "exrate_op[0] = 7.4", "exrate_op[1] = 7.4",
                "calcmethod_op[0] = \"SrcPlusSwapPips\"", "flatexrate_op[0] = 0", "settledate_op[0] = null",
                "operate_op[0] = \"maudate\"", "deliverydate_op[0] = null", "calcmethod_op[0] = \"\"",
                "operate_op[2] = \"flat\"", "deliverydate_op[2] = null", "exrate_op[2] = 0",
                "pair = \"EUR/USD\"", "plcurrency_op[2] = null", "pl_op[2] = 0", "localcurrencypl_op[2] = 0",
                "deliverydate_op[0] = 2026-05-20", "deliverydate_start_op[0] = null", "deliverydate_end_op[0] = null",
                "bizdate = 2026-04-02", "opdate_op[0] = null");
    }

    /** FIO-3: insert, new and delete renumber the rows as an outline. */
    @Test
    public void numbersTheLifecycleTree() {
        ForexFwdInitEditTest.run("fwd_op_tree.json").shows(
                "operation insertEntry succeeded", "no_op[3] = \"1.2\"", "operation newEntry succeeded", "no_op[4] = \"3\"",
                "no_op[5] = \"1.2.1\"", "operation deleteEntry succeeded", "no_op[3] = \"2\"",
                "operateentity.no_op = [\"1\", \"1.1\", \"1.2\", \"2\", \"1.2.1\"]");
    }

    /** FIO-3 check: no child under a row without an operation or with expiry. */
    @Test
    public void refusesChildrenUnderClosedRows() {
        ForexFwdInitEditTest.run("fwd_op_tree_refused.json").shows(
                "tip: 生命周期操作为“展期”或“提前”的行才允许新增子节点，请检查。", "operation insertEntry cancelled",
                "tip: 生命周期操作为“展期”或“提前”的行才允许新增子节点，请检查。", "operation insertEntry cancelled",
                "operateentity.no_op = [\"1\", \"1.1\", \"2\"]");
    }

    /** FIO-4: the P&L currency list offers the pair; a base-currency P&L is copied to the local P&L. */
    @Test
    public void setsTheLocalCurrencyPl() {
        ForexFwdInitEditTest.run("fwd_op_pl.json").shows(
                "lookup on plcurrency_op lists [CNY, USD]", "localcurrencypl_op[2] = 80",
                "operateentity.localcurrencypl_op = [0, 0, 80]");
    }

    /** FIO-4 check: the P&L currency list before a pair. */
    @Test
    public void refusesThePlCurrencyListBeforeAPair() {
        ForexFwdInitEditTest.run("fwd_op_pl_refused.json").shows("tip: 请先填写货币对。", "lookup on plcurrency_op cancelled");
    }
}
