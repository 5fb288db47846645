package kd.tmc.tm.formplugin.initialize;

import org.junit.Test;

public class ForexFwdInitCreditPluginTest {

    /** FIC-1: the bill gets an id, the picker opens with the deal, and its reply sets credituse. */
    @Test
    public void choosesTheCreditLimitFromThePicker() {
        ForexFwdInitEditTest.run("fwd_credit.json").shows(
                "id = 1000000012",
                "shows form cfm_creditlimitf7 (NonModal) params \"{KEY_F7PARAM={\"bizAmt\":1000,\"creditRatio\":100,\"creditTypeId\":85,"
                        + "\"currencyId\":2,\"entityName\":\"tm_forexfwd_init\",\"finOrgId\":90,\"maxAmt\":1000,\"orgId\":100,"
                        + "\"pkId\":1000000012,\"preOccupy\":false}}\"",
                "closes cfm_creditlimitf7", "credituse = cfm_creditlimit#71(CL02)");
    }

    /** FIC-1 checks: typed text, each missing field, a missing institution and a counterparty that is not one. */
    @Test
    public void refusesThePickerUntilTheDealIsComplete() {
        ForexFwdInitEditTest.run("fwd_credit_refused.json").shows(
                "tip: 请打开列表选择。", "lookup on credituse cancelled",
                "tip: 请先选择授信类别。", "lookup on credituse cancelled",
                "tip: 请先选择交易对手。", "tip: 请先选择交易主体。", "tip: 请先选择货币对。", "tip: 请先录入交易金额。",
                "exception: KDBizException: 交易对手对应的合作金融机构不存在，请检查。",
                "tip: 请选择类型为合作金融机构的交易对手。", "shows form cfm_creditlimitf7 (NonModal) params \"{KEY_F7PARAM=null}\"");
    }

    /** FIC-2: credit fields only for financial institutions; a new counterparty, pair, amount or emptied category clears the limit; a copy clears both. */
    @Test
    public void keepsTheCreditFieldsValid() {
        ForexFwdInitEditTest.run("fwd_credit_fields.json").shows(
                "counterparty = tm_counterparty#82(CP03)", "credituse = null", "creditvariety enable false", "credituse enable false",
                "creditvariety = null", "counterparty = tm_counterparty#80(CP01)", "creditvariety enable true", "credituse enable true",
                "pair = \"EUR/USD\"", "credituse = null", "amount_bs[0] = 500", "credituse = null",
                "creditvariety = null", "credituse = null");
        ForexFwdInitEditTest.run("fwd_credit_copy.json").shows("> open tm_forexfwd_init\n  creditvariety = null\n  credituse = null");
    }
}
