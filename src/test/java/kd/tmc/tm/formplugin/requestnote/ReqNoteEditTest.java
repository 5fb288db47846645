package kd.tmc.tm.formplugin.requestnote;

import org.junit.Test;

import kd.tmc.tm.formplugin.Scenario;

public class ReqNoteEditTest {
    private static final String[] RNE = {"examples/data.json", "requestnote/data.json", "requestnote/rne.json"};

    /** RNE-1: invaliddate may not be before applydate + 1; an applydate on it clears it. */
    @Test
    public void keepsTheExpiryDateAfterTheApplyDate() {
        Scenario.run(RNE).shows("> open tm_reqnote_spot", "invaliddate min date 2026-03-03",
                "applydate = 2026-03-10", "invaliddate min date 2026-03-11",
                "applydate = 2026-03-20", "invaliddate = null", "invaliddate min date 2026-03-21");
    }

    /** RNE-2: saving a spot note deletes the entries of the other products. */
    @Test
    public void savesOnlyTheChosenProductsEntry() {
        Scenario.run(RNE).shows("operation save succeeded",
                "tm_reqnote#801.spotinfo = [8011, 8012]", "tm_reqnote#801.forwardinfo = []");
    }

    /** RNE-3: a limit is kept while it covers the product type, else cleared. */
    @Test
    public void dropsALimitThatDoesNotCoverTheProduct() {
        Scenario.run(RNE).shows("limtno = tm_reqlimit#70(LIM01)", "producttype = tbd_tradetype#1002(FOREXFORWARD)",
                "producttype = tbd_tradetype#1003(FOREXSWAPS)", "limtno = null", "producttype = tbd_tradetype#1001");
    }
}
