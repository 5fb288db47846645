package kd.tmc.tm.formplugin.forxoption;

import org.junit.Test;

import kd.tmc.tm.formplugin.Scenario;

public class ForexOptionsEditTest {

    private static final String DATA = "examples/data.json";

    /** OPT-1: the currency list sets currency, sellcurrency, calculatecurrency and pair; the reverse pair swaps the amounts. */
    @Test
    public void choosesThePairFromTheCurrencyList() {
        Scenario.run(DATA, "forxoption/opt_pair.json").shows(
                "shows form bos_listf7 (Modal) listing bd_currency_tc where enable = true",
                "currency = bd_currency#2(USD)", "sellcurrency = bd_currency#1(CNY)", "calculatecurrency = bd_currency#1(CNY)",
                "pair = \"USD/CNY\"", "sellamount = 7170",
                "currency = bd_currency#1(CNY)", "sellcurrency = bd_currency#2(USD)", "amount = 7170", "sellamount = 1000",
                "pair = \"CNY/USD\"", "amount_bs[0] = 7170", "amount_bs[1] = 1000");
    }

    /** OPT-1: a bill from a request note offers only the note row's currencies, and its pair change flips call and put. */
    @Test
    public void offersTheRequestNoteCurrencies() {
        Scenario.run(DATA, "forxoption/data.json", "forxoption/opt_reqnote.json").shows(
                "listing bd_currency_tc where (enable = true AND id in [2, 1])", "pair = \"USD/CNY\"", "tradetype = \"put\"");
        Scenario.run(DATA, "forxoption/data.json", "forxoption/opt_reqnote.json", "forxoption/opt_combreqnote.json").shows(
                "listing bd_currency_tc where (enable = true AND id in [2, 4])");
    }

    /** OPT-1 checks: a single currency (nothing happens), two base currencies, a rule without a quote, no rule (the pick goes on), an org without base currencies, no org. */
    @Test
    public void refusesPairsThatCannotBeTraded() {
        Scenario.run(DATA, "forxoption/opt_pair_refused.json").shows(
                "{\"close\":{\"rows\":[1,4]}}", "error: 货币对选择错误（选择的两币种均为外汇交易本位币），请重新选择。",
                "{\"close\":{\"rows\":[2,1]}}", "error: 该定价规则没有设置外汇报价。",
                "{\"close\":{\"rows\":[2,1]}}", "tip: 请填写定价规则获取外汇报价方式。", "pair = \"USD/CNY\"",
                "{\"close\":{\"rows\":[3,2]}}", "error: 当前组织没有配置外汇交易本位币，无法获取业务类型。",
                "tip: 请先填写“交易主体”。", "click on pair cancelled",
                "> print", "pair = \"USD/CNY\"").lacks("exception");
    }

    /** OPT-2: call-buy takes the sell price, call-sell the buy price, and a reversed quote the other side. */
    @Test
    public void requotesTheRate() {
        Scenario.run(DATA, "forxoption/opt_quote.json").shows(
                "fxquote = \"USD/CNY\"", "exchangerate = 7.17",
                "tradedirect = \"sell\"", "exchangerate = 7.15",
                "pair = \"CNY/USD\"", "bizdate = 2026-02-27", "exchangerate = 7.12");
    }

    /** OPT-2 checks: a rule without a forex quote keeps the rate with an error; no rule clears the quote. */
    @Test
    public void refusesAQuoteWithoutAForexQuote() {
        Scenario.run(DATA, "forxoption/opt_quote.json").shows(
                "pricerule = md_pricerule#21(PR02)", "error: 该定价规则没有设置外汇报价。",
                "pricerule = null", "fxquote = \"\"", "exchangerate = 0");
    }

    /** OPT-3: legs follow call/put x buy/sell, amounts convert by the rate, markets go to the header, a currency change zeroes the amounts. */
    @Test
    public void keepsTheLegsInStep() {
        Scenario.run(DATA, "forxoption/opt_legs.json").shows(
                "amount_bs[1] = 7170", "amount = 1000", "bizrestamt = 1000", "sellamount = 7170",
                "amount_bs[0] = 100", "sellamount = 717",
                "exchangerate = 7.2", "sellamount = 720",
                "tradetype = \"put\"", "direct_bs[0] = \"sell\"", "direct_bs[1] = \"buy\"",
                "lookup on market_bs lists [NY, LDN]", "buymarket = tbd_market#40(NY)", "sellmarket = tbd_market#41(SH)",
                "currency_bs[1] = bd_currency#3(EUR)", "amount_bs[0] = 0", "amount_bs[1] = 0",
                "amount = 500", "bizrestamt = 500");
    }

    /** OPT-4: a copy recomputes biztype, and so does a trade type change. */
    @Test
    public void classifiesTheBusinessType() {
        Scenario.run(DATA, "forxoption/opt_biztype.json").shows(
                "> open tm_forex_options\n  biztype = \"buy\"", "tradetype = \"put\"", "biztype = \"sell\"");
    }

    /** OPT-4 checks: two base currencies blank biztype; an org without base currencies is refused. */
    @Test
    public void refusesABusinessTypeWithoutOneBaseCurrency() {
        Scenario.run(DATA, "forxoption/opt_biztype.json", "forxoption/opt_copy_refused.json").shows(
                "> open tm_forex_options\n  biztype = \"\"", "error: 货币对选择错误（选择的两币种均为外汇交易本位币），请重新选择。");
        Scenario.run(DATA, "forxoption/opt_biztype.json", "forxoption/opt_copy_no_config.json").shows(
                "> open tm_forex_options\n  error: 当前组织没有配置外汇交易本位币，无法获取业务类型。");
    }

    /** OPT-5: premium currency follows the sell currency, the list offers the pair, non-deliverable settles in the sell currency. */
    @Test
    public void setsTheSettlementAndPremiumDefaults() {
        Scenario.run(DATA, "forxoption/opt_settle.json").shows(
                "premiumcurrency = bd_currency#1(CNY)", "premium = 0", "paybankacct = null",
                "lookup on settlecurrency lists [CNY, USD]",
                "settlecurrency must input true", "settlecurrency = bd_currency#1(CNY)",
                "settlecurrency must input false");
    }

    /** OPT-5 check: the settlement-currency list without a pair asks for the pair. */
    @Test
    public void asksForThePairBeforeTheSettlementCurrency() {
        Scenario.run(DATA, "forxoption/opt_settle.json").shows(
                "> {\"lookup\":\"settlecurrency\"}\n  tip: 请填写“货币对”。\n  lookup on settlecurrency cancelled");
    }
}
