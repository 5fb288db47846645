package kd.tmc.tm.formplugin.convert;

import org.junit.Test;

import kd.tmc.tm.formplugin.Scenario;

public class ReqNote2ForexConvertPluginTest {

    private static final String[] FORWARD = {"examples/data.json", "requestnote/data.json", "requestnote/list_push_forward.json"};
    private static final String[] SWAPS = {"examples/data.json", "requestnote/data.json", "requestnote/list_push_swaps.json"};

    /** RN2T-1: the push parameter limits the rows and sets the amounts, option notes included. */
    @Test
    public void pushesOnlyTheChosenRowsAndAmounts() {
        Scenario.run(SWAPS).shows("push saves tm_forex_swaps: amount=300", "operation pushtrade succeeded")
                .lacks("push saves tm_forex_swaps: amount=800");
        Scenario.run("examples/data.json", "requestnote/data.json", "requestnote/list_push_options.json")
                .shows("currency[0] = bd_currency#2(USD)", "restamt[0] = 1000", "currency[1] = bd_currency#2(USD)", "restamt[1] = 400",
                        "the entry of sellamount is rejected", "\"rowId2dirMap\":{", ":\"buy\",", ":\"sell\"}",
                        "push saves tm_forex_options: amount=1000", "tradedirect=\"buy\"",
                        "push saves tm_forex_options: amount=400", "tradedirect=\"sell\"");
    }

    /** RN2T-2: billno cleared, bizrestamt = amount, price rule and pair currencies, direction by the buy-in currency. */
    @Test
    public void fillsTheTradeHeader() {
        Scenario.run(FORWARD).shows("push saves tm_forex_forward: amount=2000 billstatus=\"A\"", "bizrestamt=2000",
                "currency=bd_currency#2(USD)", "pair=\"USD/CNY\"", "pricerule=md_pricerule#20(PR01)", "sellcurrency=bd_currency#1(CNY)",
                "tradedirect=\"buy\"", "push saves tm_forex_forward: amount=300 billstatus=\"A\"", "tradedirect=\"sell\"");
    }

    /** RN2T-3: swaps take the next row's settle date as far date; forwards their date or range. */
    @Test
    public void carriesTheProductsDates() {
        Scenario.run(SWAPS).shows("farbizrestamt=300", "settledate=2026-03-04", "settledate_far=2026-09-04");
        Scenario.run(FORWARD).shows("push saves tm_forex_forward: amount=2000", "settledate=2026-06-02",
                "push saves tm_forex_forward: amount=300", "settledate_end=2026-06-30", "settledate_start=2026-05-04");
    }

    /** Check: a rule giving an unknown source product. */
    @Test
    public void refusesAnUnknownSource() {
        Scenario.run("examples/data.json", "requestnote/data.json", "convert/reqnote_bad_source.json")
                .shows("exception: KDBizException: 下推申请单来源spot不正确。");
    }
}
