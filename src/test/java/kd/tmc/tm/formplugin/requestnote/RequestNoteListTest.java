package kd.tmc.tm.formplugin.requestnote;

import org.junit.Test;

import kd.tmc.tm.formplugin.Scenario;

public class RequestNoteListTest {
    private static final String[] PUSH = {"examples/data.json", "requestnote/data.json", "requestnote/list_push.json"};
    private static final String[] ABANDON = {"examples/data.json", "requestnote/data.json", "requestnote/list_abandon.json"};

    /** RNL-1: a note typed in its form and audited; pushtrade opens the dialog, whose result pushes the chosen rows. */
    @Test
    public void pushesANoteToTradeBills() {
        Scenario.run(PUSH).shows("shows form tm_reqnote_spot (MainNewTabPage, ADDNEW)", "operation audit succeeded",
                "> {\"select\":[\"RN-101\"]}", "> {\"op\":\"pushtrade\"}", "shows form tm_reqnote_push_dialog (Modal)",
                "operation pushtrade cancelled", "closes tm_reqnote_push_dialog",
                "push saves tm_forex: amount=600", "reqnoteno=\"RN-101\"", "tradedirect=\"buy\"",
                "push saves tm_forex: amount=500", "reqnoteno=\"RN-101\"", "tradedirect=\"sell\"",
                "operation pushtrade succeeded", "list shows 6 rows");
    }

    /** Checks of RNL-1: several rows, no row, a closed note. */
    @Test
    public void refusesToPushSeveralOrClosedNotes() {
        Scenario.run(PUSH).shows("tip: 不支持批量操作，请重新选择数据。", "operation pushtrade cancelled",
                "> {\"select\":[]}", "operation pushtrade cancelled",
                "tip: 该申请单已关闭，无法下推交易单。", "operation pushtrade cancelled");
    }

    /** RNL-2: with live downstream trades abandon asks first; OK closes, cancelabandon reopens, and the list refreshes. */
    @Test
    public void closesANoteAfterConfirming() {
        Scenario.run(ABANDON).shows("> {\"select\":[801]}", "confirm: 该申请单下游存在已提交/已审核但未交易确认的交易单",
                "operation abandon cancelled", "> {\"answer\":\"Yes\"}", "operation abandon succeeded", "list shows 4 rows",
                "operation cancelabandon succeeded", "list shows 4 rows",
                "tm_reqnote#801.abandoned = true", "tm_reqnote#805.abandoned = false");
    }

    /** Check of RNL-2: an unaudited or a closed note in the selection. */
    @Test
    public void refusesToCloseUnauditedOrClosedNotes() {
        Scenario.run(ABANDON).shows("> {\"select\":[801,804]}", "tip: 只能选择已审核且未关闭的数据执行关闭操作。",
                "> {\"select\":[805]}", "tip: 只能选择已审核且未关闭的数据执行关闭操作。");
    }

    /** RNL-3: each product form lists its own product and opens its notes in itself. */
    @Test
    public void givesEachProductItsOwnListAndForm() {
        Scenario.run("examples/data.json", "requestnote/data.json", "requestnote/list_forward.json").shows(
                "list shows 2 rows where [producttype = 1002]", "row 802:", "row 802:",
                "shows form tm_reqnote_forward (MainNewTabPage, EDIT) pk 802 \"外汇申请单\"").lacks("row 801");
    }

    /** RNL-4: the rows of one note stay together (listed by trade date, RN-004 and RN-101 lie between). */
    @Test
    public void keepsTheLinesOfANoteTogether() {
        Scenario.run(PUSH).shows("> {\"op\":\"refresh\"}", "billno=\"RN-001\" billstatus=\"C\" spotinfo.spbizdate=2026-03-02",
                "billno=\"RN-001\" billstatus=\"C\" spotinfo.spbizdate=2026-03-04", "billno=\"RN-101\" billstatus=\"C\" spotinfo.spbizdate=2026-03-02",
                "billno=\"RN-101\" billstatus=\"C\" spotinfo.spbizdate=2026-03-04", "billno=\"RN-004\" billstatus=\"B\" spotinfo.spbizdate=2026-03-03");
    }
}
