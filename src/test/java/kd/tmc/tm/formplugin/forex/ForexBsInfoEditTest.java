package kd.tmc.tm.formplugin.forex;

import org.junit.Test;

import kd.tmc.tm.formplugin.Scenario;

public class ForexBsInfoEditTest {

    private static final String DATA = "examples/data.json";

    /** BSI-1: the currency list sets currency, sellcurrency and pair; picking the reverse pair swaps the amounts. */
    @Test
    public void choosesThePairFromTheCurrencyList() {
        Scenario.run(DATA, "forex/bs_pair.json").shows(
                "shows form bos_listf7 (Modal) listing bd_currency_tc where enable = true",
                "currency = bd_currency#2(USD)", "sellcurrency = bd_currency#1(CNY)", "pair = \"USD/CNY\"",
                "> print", "currency = bd_currency#1(CNY)", "sellcurrency = bd_currency#2(USD)", "pair = \"CNY/USD\"",
                "amount = 7170", "sellamount = 1000");
    }

    /** BSI-1 checks: a single currency (nothing happens), two base currencies, a rule without a quote, no rule (the pick goes on), an org without base currencies, no org. */
    @Test
    public void refusesPairsThatCannotBeTraded() {
        Scenario.run(DATA, "forex/bs_pair_refused.json").shows(
                "{\"close\":{\"rows\":[1,4]}}", "error: 货币对选择错误（选择的两币种均为外汇交易本位币），请重新选择。",
                "{\"close\":{\"rows\":[2,1]}}", "error: 该定价规则没有设置外汇报价。",
                "{\"close\":{\"rows\":[2,1]}}", "tip: 请填写定价规则获取外汇报价方式。", "pair = \"USD/CNY\"",
                "{\"close\":{\"rows\":[3,2]}}", "error: 当前组织没有配置外汇交易本位币，无法获取业务类型。",
                "tip: 请先填写“交易主体”。", "click on pair cancelled",
                "> print", "pair = \"USD/CNY\"").lacks("exception");
    }

    /** BSI-2: the legs follow the direction (and the bill stays changed), a leg's market goes to the header, a currency change clears its side, bizrestamt follows amount. */
    @Test
    public void keepsTheLegsInStepWithTheHeader() {
        Scenario.run(DATA, "forex/bs_legs.json").shows(
                "direct_bs[0] = \"buy\"", "direct_bs[1] = \"sell\"", "currency_bs[0] = bd_currency#2(USD)",
                "tradedirect = \"sell\"", "direct_bs[0] = \"sell\"", "direct_bs[1] = \"buy\"",
                "lookup on market_bs lists [NY, LDN]",
                "buymarket = tbd_market#40(NY)",
                "amount = 500", "bizrestamt = 500",
                "currency = bd_currency#3(EUR)", "amount = 0", "buymarket = null");
        Scenario.run(DATA, "forex/bs_legs_unsaved.json").shows(
                "direct_bs[0] = \"sell\"", "closes tm_forex asking to save the changes");
    }

    /** BSI-3: the other leg is multiplied by the rate when the pair is the quote's direction, else divided. */
    @Test
    public void convertsAmountsBetweenTheLegs() {
        Scenario.run(DATA, "forex/bs_amounts.json").shows(
                "amount_bs[1] = 7170", "sellamount = 7170",
                "amount_bs[1] = 717", "amount_bs[0] = 100", "amount = 100",
                "spotrate = 7.2", "amount_bs[1] = 720",
                "pair = \"CNY/USD\"",
                "amount_bs[0] = 7150", "amount_bs[1] = 993.055556", "sellamount = 993.055556");
    }

    /** BSI-4: a copy recomputes biztype from the org's base currencies, and so does a direction change. */
    @Test
    public void classifiesTheBusinessType() {
        Scenario.run(DATA, "forex/bs_biztype.json").shows(
                "> open tm_forex\n  biztype = \"sell\"", "tradedirect = \"buy\"", "biztype = \"buy\"");
    }

    /** BSI-3 on a new forward deal: picking the pair quotes it, so the legs divide against the quote's direction and multiply with it. */
    @Test
    public void convertsTheLegsOfANewForwardDeal() {
        Scenario.run(DATA, "forexward/forward_new.json").shows(
                "pair = \"CNY/USD\"\n  fxquote = \"USD/CNY\"\n  spotrate = 7.15", "amount_bs[1] = 1000",
                "spotrate = 7.1\n  amount_bs[1] = 7100", "amount_bs[1] = 14200", "operation save succeeded",
                "> print", "fxquote = \"USD/CNY\"", "amount = 2000", "sellamount = 14200");
    }

    /** BSI-1 and BSI-4 on a pushed forward deal: a direction change quotes it, only the note's pair is offered, and reversing it flips the direction. */
    @Test
    public void keepsThePairOfAPushedForwardDeal() {
        Scenario.run(DATA, "forexward/forward_pushed.json").shows(
                "tradedirect = \"sell\"\n  fxquote = \"USD/CNY\"", "direct_bs[0] = \"sell\"", "biztype = \"sell\"",
                "listing bd_currency_tc where (enable = true AND id in [2, 1])",
                "> print", "entry_bs.amount_bs = [14300, 2000]", "pair = \"CNY/USD\"", "tradedirect = \"buy\"", "biztype = \"sell\"");
    }

    /** BSI-4 checks: two base currencies blank biztype; an org without base currencies clears it. */
    @Test
    public void refusesABusinessTypeWithoutOneBaseCurrency() {
        Scenario.run(DATA, "forex/bs_biztype.json", "forex/bs_copy_refused.json").shows(
                "> open tm_forex\n  biztype = \"\"", "error: 货币对选择错误（选择的两币种均为外汇交易本位币），请重新选择。");
        Scenario.run(DATA, "forex/bs_biztype.json", "forex/bs_copy_no_config.json").shows(
                "> open tm_forex\n  biztype = \"\"", "error: 当前组织没有配置外汇交易本位币，无法获取业务类型。");
    }
}
