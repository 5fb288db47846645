package kd.tmc.tm.formplugin.forex;

import org.junit.Test;

import kd.tmc.tm.formplugin.Scenario;

public class ForexSpotEditTest {

    /** SPOT-1: a buy takes the sell price in the quote's direction and the buy price against it; a reversed pair keeps the rate; a rule without a quote is refused. */
    @Test
    public void requotesTheSpotRate() {
        Scenario.run("examples/data.json", "forex/spot_quote.json").shows(
                "\"pair\",\"value\":\"USD/CNY\"}", "fxquote = \"USD/CNY\"", "spotrate = 7.17",
                "\"pair\",\"value\":\"CNY/USD\"}\n  pair = \"CNY/USD\"\n>",
                "\"settledate\",\"value\":\"\"}", "spotrate = 0",
                "\"settledate\",\"value\":\"2026-03-04\"}", "spotrate = 7.15",
                "\"pricerule\",\"value\":21}", "error: 该定价规则没有设置外汇报价。",
                "> print", "fxquote = \"USD/CNY\"", "spotrate = 7.15");
    }

    /** SPOT-2: a pushed deal flips its direction when the pair changes, and quotes once only for a new pair. */
    @Test
    public void flipsTheDirectionOfAPushedDeal() {
        Scenario.run("examples/data.json", "forex/spot_pushed.json").shows(
                "\"CNY/USD\"}\n  pair = \"CNY/USD\"\n  tradedirect = \"sell\"\n  direct_bs",
                "\"EUR/USD\"}\n  pair = \"EUR/USD\"\n  tradedirect = \"buy\"\n  fxquote = \"EUR/USD\"\n  spotrate = 1.082\n  direct_bs",
                "tradedirect = \"buy\"", "spotrate = 1.082");
    }
}
