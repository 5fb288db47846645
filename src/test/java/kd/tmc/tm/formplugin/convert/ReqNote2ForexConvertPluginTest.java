package kd.tmc.tm.formplugin.convert;

import org.junit.Test;

import kd.tmc.tm.formplugin.Scenario;

public class ReqNote2ForexConvertPluginTest {

    /** RN2T-1: the push parameter limits the rows (the far leg is left out) and sets the amount. */
    @Test
    public void pushesOnlyTheChosenRowsAndAmounts() {
        Scenario.run("examples/data.json", "requestnote/data.json", "convert/reqnote_swaps.json")
                .shows("push gives tm_forex_swaps: amount=300", "sourcebillid=8031")
                .lacks("sourcebillid=8032");
    }

    /** RN2T-2: billno cleared, bizrestamt = amount, price rule and pair currencies, direction by the buy-in currency. */
    @Test
    public void fillsTheTradeHeader() {
        Scenario.run("examples/data.json", "requestnote/data.json", "convert/reqnote_forward.json")
                .shows("push gives tm_forex_forward: amount=2000", "bizrestamt=2000", "currency=bd_currency#2(USD)",
                        "pair=\"USD/CNY\"", "pricerule=md_pricerule#20(PR01)", "sellcurrency=bd_currency#1(CNY)",
                        "sourcebillid=8021", "tradedirect=\"buy\"",
                        "push gives tm_forex_forward: amount=300", "sourcebillid=8022", "tradedirect=\"sell\"")
                .lacks("billno=");
    }

    /** RN2T-3: swaps take the next row's settle date as far date; forwards their date or range. */
    @Test
    public void carriesTheProductsDates() {
        Scenario.run("examples/data.json", "requestnote/data.json", "convert/reqnote_swaps.json")
                .shows("farbizrestamt=300", "settledate=2026-03-04", "settledate_far=2026-09-04");
        Scenario.run("examples/data.json", "requestnote/data.json", "convert/reqnote_forward.json")
                .shows("settledate=2026-06-02", "sourcebillid=8021",
                        "settledate_end=2026-06-30", "settledate_start=2026-05-04", "sourcebillid=8022");
    }

    /** Check: a rule giving an unknown source product. */
    @Test
    public void refusesAnUnknownSource() {
        Scenario.run("examples/data.json", "requestnote/data.json", "convert/reqnote_bad_source.json")
                .shows("exception: KDBizException: 下推申请单来源spot不正确。");
    }
}
