package kd.tmc.tm.formplugin.home;

import org.junit.Test;

import kd.tmc.tm.formplugin.Scenario;

public class AppHomeIncreasedPluginTest {

    private static final String BARS = "barchartap chart y axis [其他, 澳元, 港币, 美元, 人民币, 日元] "
            + "bars [[3.00, 2.50, 3.00, 12.16, 194.20, 500.00] (#40A9FF, 15px, labels right)]";

    /**
     * HOME-1: both forex legs, FRA and structured deposits, swaps (the receive leg of currency swaps only) of the
     * period and the user's orgs, in 10,000s, the top 5 then the rest. The "1m" preset counts back from the real
     * clock, so the March 2026 trades fall out of it.
     */
    @Test
    public void chartsNewTradesPerCurrency() {
        Scenario.run("examples/data.json", "home/data.json", "home/chart.json").shows(
                "> open", BARS, "\"1m\"}", "barchartap chart y axis [] bars [[] (", "\"define\"}", BARS);
    }

    /** HOME-2: the label counts the trade rows found (a forex deal once for its two legs). */
    @Test
    public void countsNewTrades() {
        Scenario.run("examples/data.json", "home/data.json", "home/chart.json").shows(
                "> open", "total text \"7\"", "\"1m\"}", "total text \"0\"", "\"define\"}", "total text \"7\"");
    }

    /** HOME-1, HOME-2 check: a custom range without its end or its start draws nothing and counts 0. */
    @Test
    public void drawsNothingForAnOpenRange() {
        Scenario.run("examples/data.json", "home/data.json", "home/chart_no_end.json").shows(
                "> open", "total text \"0\"", "barchartap chart y axis [] bars [[] (",
                "\"2026-03-01\"]}", "total text \"7\"", BARS,
                "[null,\"2026-03-01\"]}", "total text \"0\"", "barchartap chart y axis [] bars [[] (");
    }
}
