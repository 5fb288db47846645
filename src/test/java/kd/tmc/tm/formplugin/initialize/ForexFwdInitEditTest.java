package kd.tmc.tm.formplugin.initialize;

import org.junit.Test;

import kd.tmc.tm.formplugin.Scenario;

public class ForexFwdInitEditTest {

    static Scenario run(String scenario) {
        return Scenario.run("examples/data.json", "initialize/data.json", "initialize/" + scenario);
    }

    private static Scenario imported() {
        return Scenario.run("examples/data.json", "initialize/fwd_import.json");
    }

    /** FIE-1: status, adjust method, parents from the outline (row "1" got id 1000000004), the legs, the second amount, resamt, local P&L. */
    @Test
    public void importsInitializationBills() {
        imported().shows(
                "> import tm_forexfwd_init row 1", "initializestatus = \"initializing\"", "dateadjustmethod = \"no_adjust\"",
                "pid[1] = 1000000004", "pid[2] = 1000000004", "direct_bs[0] = \"buy\"", "direct_bs[1] = \"sell\"",
                "currency_bs[0] = bd_currency#2(USD)", "currency_bs[1] = bd_currency#1(CNY)", "amount_bs[1] = 7100",
                "resamt = 500", "localcurrencypl_op[1] = 50", "imported tm_forexfwd_init",
                "> import tm_forexfwd_init row 2", "direct_bs[0] = \"sell\"", "amount_bs[1] = 140.85", "resamt = 1000");
    }

    /** FIE-1 checks: a pair that is not "A/B" and an unknown currency stop the row. */
    @Test
    public void refusesImportedPairsThatAreNotCurrencies() {
        imported().shows(
                "> import tm_forexfwd_init row 3", "exception: KDBizException: USDCNY货币对格式错误。",
                "> import tm_forexfwd_init row 4", "exception: KDBizException: 不存在货币对的币种XYZ。",
                "tm_forexfwd_init#*.billno = [\"FI-1\", \"FI-2\"]");
    }

    /** FIE-2: a new bill takes the org's base currency and the default enabled price rule. */
    @Test
    public void fillsTheDefaultsOfANewBill() {
        run("fwd_new.json").shows("basecurrency = bd_currency#1(CNY)", "pricerule = md_pricerule#22(PR03)").lacks("tip:");
    }

    /** FIE-2 check: a copy for an org without forex base currencies is tipped, not blocked. */
    @Test
    public void tipsWhenTheOrgHasNoForexBaseCurrency() {
        run("fwd_copy.json").shows("basecurrency = bd_currency#1(CNY)", "tip: 请先配置该交易主体的外汇交易本位币。", "billstatus = \"A\"");
    }

    /** FIE-3: the legs, currency and pair follow the list; quote and settlement currency follow; a new pick clears the amount. */
    @Test
    public void choosesThePairFromTheCurrencyList() {
        run("fwd_pair.json").shows(
                "currency_bs[0] = bd_currency#2(USD)", "currency = bd_currency#2(USD)", "currency_bs[1] = bd_currency#1(CNY)",
                "pair = \"USD/CNY\"", "fxquote = \"USD/CNY\"", "settlecurrency = bd_currency#1(CNY)",
                "{\"close\":{\"rows\":[1,2]}}", "amount_bs[0] = 0", "pair = \"CNY/USD\"", "settlecurrency = bd_currency#2(USD)");
    }

    /** FIE-3 checks: a single currency (nothing happens), two base currencies, a rule without a quote, no rule (the pick goes on), an org without base currencies, no org. */
    @Test
    public void refusesPairsThatCannotBeTraded() {
        run("fwd_pair_refused.json").shows(
                "{\"close\":{\"rows\":[1,4]}}", "error: 货币对选择错误（选择的两币种均为外汇交易本位币），请重新选择。",
                "{\"close\":{\"rows\":[2,1]}}", "error: 该定价规则没有设置外汇报价。",
                "{\"close\":{\"rows\":[2,1]}}", "tip: 请填写定价规则获取外汇报价方式。", "pair = \"USD/CNY\"",
                "{\"close\":{\"rows\":[3,2]}}", "error: 请先配置该交易主体的外汇交易本位币。",
                "tip: 请先填写“交易主体”。", "click on pair cancelled", "> print", "pair = \"USD/CNY\"").lacks("exception");
    }

    /** FIE-4: directions by tradedirect; the other leg by × or ÷ the rate as the rule's quote runs; a rate change recomputes leg 1. */
    @Test
    public void convertsAmountsBetweenTheLegs() {
        run("fwd_amounts.json").shows(
                "direct_bs[0] = \"sell\"", "direct_bs[1] = \"buy\"", "amount_bs[1] = 14200", "amount_bs[1] = 14000",
                "amount_bs[0] = 1000", "fxquote = \"CNY/USD\"", "amount_bs[1] = 1000", "amount_bs[0] = 14000",
                "currency_bs[0] = bd_currency#3(EUR)", "amount_bs[0] = 0");
    }

    /** FIE-4 check: a price rule without a forex quote. */
    @Test
    public void refusesAPriceRuleWithoutQuote() {
        run("fwd_amounts_refused.json").shows("error: 该定价规则没有设置外汇报价。", "fxquote = \"USD/CNY\"");
    }

    /** FIE-5: the earliest delivery day follows date and calendars, clearing earlier dates; range or single date; settlement currency. */
    @Test
    public void setsTheDeliveryTerms() {
        run("fwd_delivery.json").shows(
                "deliverydate min date 2026-03-05", "bizdate = 2026-03-03", "deliverydate = null", "deliverydate min date 2026-03-07",
                "deliverydate min date 2026-03-06", "deliverydaterange min date 2026-03-06", "deliverydate must input false",
                "deliverydaterange must input true", "bizdate = 2026-03-09", "deliverydate_start = null", "deliverydate_end = null",
                "deliverydaterange min date 2026-03-12", "isdaterange = false", "deliverydate_start = null",
                "deliverydate must input true", "settlecurrency = bd_currency#1(CNY)", "settlecurrency must input true",
                "lookup on settlecurrency lists [CNY, USD]", "settlecurrency = null", "settlecurrency must input false",
                "workcalendar = null", "workingplan = [50, 51]", "workingplan = []");
    }

    /** FIE-5 checks: the settlement-currency list before a pair; more than 4 working plans are reverted. */
    @Test
    public void refusesDeliveryTermsOutOfOrder() {
        run("fwd_delivery_refused.json").shows(
                "tip: 请先填写货币对。", "lookup on settlecurrency cancelled",
                "workingplan = [50]", "tip: 所选日历数量应小于或等于4个。", "> print", "workingplan = [50]");
    }

    /** FIE-6: a changed bill (here with a delivery range) or a new attachment is saved before initialize; the form is refreshed after initialize and cancelInit. */
    @Test
    public void savesBeforeInitializing() {
        run("fwd_initialize.json").shows(
                "> {\"op\":\"initialize\"}", "operation save succeeded", "operation initialize succeeded", "operation refresh succeeded",
                "operation cancelInit succeeded", "operation refresh succeeded",
                "uploaded 合同.pdf", "operation save succeeded", "operation initialize succeeded",
                "tm_forexfwd_init#500.fwdexrate = 7.2", "tm_forexfwd_init#500.deliverydate_end = 2026-06-30");
    }

    /** FIE-6 checks: an attachment still uploading cancels; a failed save cancels with the save's error. */
    @Test
    public void refusesToInitializeWhileUploadingOrUnsaved() {
        run("fwd_initialize_refused.json").shows(
                "uploading 合同.pdf", "tip: 附件上传中，请稍后再试。", "operation initialize cancelled",
                "uploaded 合同.pdf", "operation save failed: 请填写“交割日”。", "exception: KDBizException: 请填写“交割日”。")
                .lacks("operation initialize succeeded");
    }
}
