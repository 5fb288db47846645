package kd.tmc.tm.formplugin.requestnote;

import org.junit.Test;

import kd.tmc.tm.formplugin.Scenario;

public class ReqNotePushDialogPluginTest {
    /** A spot note typed in its form, saved, submitted, audited and pushed from its list. */
    private static final String[] DIALOG = {"examples/data.json", "requestnote/data.json", "requestnote/list_push.json"};

    /** RNP-1: one row per source row, the remaining amount on the filled side; swaps near legs only. */
    @Test
    public void listsTheRowsToPush() {
        Scenario.run(DIALOG).shows("shows form tm_reqnote_push_dialog", "producttype = tbd_tradetype#1001(FOREXSPOT)",
                "buyamount[0] = 1000", "currency[0] = bd_currency#2(USD)", "restamt[0] = 1000",
                "sellamount[1] = 500", "currency[1] = bd_currency#2(USD)", "restamt[1] = 500");
        Scenario.run("examples/data.json", "requestnote/data.json", "requestnote/list_push_swaps.json")
                .shows("swapdir[0] = \"nearend\"", "buyamount[0] = 800", "restamt[0] = 800", "operation pushtrade cancelled")
                .lacks("swapdir[1]");
    }

    /** RNP-2: an amount within the remaining amount is taken. */
    @Test
    public void takesAnAmountToPush() {
        Scenario.run(DIALOG).shows("{\"set\":\"buyamount\",\"row\":0,\"value\":600}", "buyamount[0] = 600");
    }

    /** RNP-3: the chosen rows, directions and amounts go back as JSON and the dialog closes. */
    @Test
    public void returnsTheChosenRowsAndAmounts() {
        Scenario.run(DIALOG).shows("returns \"{\"productTypeId\":\"1001\",\"rowId2AmountMap\":{", ":600,", ":500},\"rowId2dirMap\":{",
                ":\"buy\",", ":\"sell\"},\"rowIdSet\":[", "closes tm_reqnote_push_dialog");
    }

    /** Checks of RNP-2 and RNP-3: amount not above 0 or above the remaining amount; no row; nothing left. */
    @Test
    public void rejectsBadAmountsAndSelections() {
        Scenario.run(DIALOG).shows("tip: 请输入大于0的金额。", "the entry of buyamount is rejected",
                "tip: 不能超出可下推金额，请重新录入。", "the entry of sellamount is rejected",
                "tip: 请选择要执行的数据。", "click on btnok cancelled",
                "restamt[1] = 400", "tip: 选定行的录入金额大于可下推金额，请重新输入。", "restamt[1] = 500", "returns");
        Scenario.run("examples/data.json", "requestnote/data.json", "requestnote/push_dialog_empty.json")
                .shows("tip: 选定行的可下推金额等于0，无法下推交易单。").lacks("returns");
    }

    /** Without a note id the dialog stays empty (the mended slip at line 46). */
    @Test
    public void staysEmptyWithoutANoteId() {
        Scenario.run("examples/data.json", "requestnote/data.json", "requestnote/push_dialog_noid.json")
                .shows("producttype = null", "entryentity.rowid = []").lacks("exception");
    }
}
