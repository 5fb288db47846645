package kd.tmc.tm.formplugin.combtrade;

import org.junit.Test;

import kd.tmc.tm.formplugin.Scenario;

public class CombTradeListTest {

    /** CTL-1: only combined trades with an org the user may see on tm_combtrade are listed. */
    @Test
    public void listsCombinedTradesOfAuthorizedOrgs() {
        Scenario.run("examples/data.json", "combtrade/data.json", "combtrade/authorized.json").shows(
                "list shows 2 rows where [org.fbasedataid.id in [100, 102]]", "row 801:", "row 803:").lacks("row 802");
    }

    /** CTL-2: the org lookup of the filter panel and the org column filter offer the same orgs only. */
    @Test
    public void offersAuthorizedOrgsInTheOrgFilters() {
        Scenario.run("examples/data.json", "combtrade/data.json", "combtrade/authorized.json").shows(
                "filter lookup on org.name where [id in [100, 102]] params {orgFuncId=08}",
                "filter lookup on billno where [] params {}",
                "column filter on org.number where [id in [100, 102]]",
                "column filter on billno where []");
    }

    /** CTL-1, CTL-2: a user allowed in every org gets no org filter. */
    @Test
    public void addsNoFilterForAUserOfAllOrgs() {
        Scenario.run("examples/data.json", "combtrade/data.json", "combtrade/all_orgs.json").shows(
                "list shows 3 rows\n", "filter lookup on org.name where [] params {orgFuncId=08}", "column filter on org.number where []");
    }
}
