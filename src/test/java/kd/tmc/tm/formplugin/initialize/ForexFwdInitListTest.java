package kd.tmc.tm.formplugin.initialize;

import org.junit.Test;

public class ForexFwdInitListTest {

    /** FIL-1: the list starts without an org filter. */
    @Test
    public void showsTheBillsOfAllOrgs() {
        ForexFwdInitEditTest.run("fwd_list.json").shows("filter panel [org.id default null]", "list shows 2 rows");
    }

    /** FIL-2: initialize, cancelinit and closing a bill opened from the list reload the list. */
    @Test
    public void reloadsAfterInitializingOrEditing() {
        ForexFwdInitEditTest.run("fwd_list.json").shows(
                "operation initialize succeeded", "list shows 2 rows", "operation cancelinit succeeded", "list shows 2 rows",
                "operation save succeeded", "closes tm_forexfwd_init", "list shows 2 rows", "row 500: billno=\"FI-500\" org=100 pair=\"USD/CNY\" fwdexrate=7.2");
    }
}
