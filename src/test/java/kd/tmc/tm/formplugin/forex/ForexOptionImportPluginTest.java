package kd.tmc.tm.formplugin.forex;

import org.junit.Test;

import kd.tmc.tm.formplugin.Scenario;

public class ForexOptionImportPluginTest {

    private static Scenario imported() {
        return Scenario.run("examples/data.json", "forex/option_import.json");
    }

    /** OIM-1: bad dates, a rule without a quote, a malformed pair (also with no settle date), an unknown currency and an org without forex base currency reject the row; only the good row is saved. */
    @Test
    public void rejectsInconsistentRows() {
        imported().shows(
                "> import tm_forex_options row 2", "exception: KDBizException: 定价规则PR02没有设置外汇报价。\n交割日必须大于等于交易日，请修改后重新上传。\n"
                        + "到期日必须大于等于交易日且小于等于调整交割日，请修改后重新上传。\n期权费支付日必须大于等于交易日，请修改后重新上传。",
                "> import tm_forex_options row 3", "exception: KDBizException: USDCNY货币对格式错误。",
                "> import tm_forex_options row 4", "exception: KDBizException: 不存在货币对的币种XYZ。",
                "> import tm_forex_options row 5", "exception: KDBizException: 当前组织没有配置外汇交易本位币，无法获取业务类型。",
                "> import tm_forex_options row 6", "exception: KDBizException: USD-CNY货币对格式错误。",
                "tm_forex_options#*.billno = [\"OP-1\"]");
    }

    /** OIM-2: the quote, dates, delay (at most 2), term, option type, premium and currencies are filled. */
    @Test
    public void fillsTheOptionDefaults() {
        imported().shows(
                "> import tm_forex_options row 1", "fxquote = \"USD/CNY\"", "dateadjustmethod = \"no_adjust\"",
                "adjustsettledate = 2026-06-02", "bizrestamt = 1000", "settledelay = 2", "adjexpiredate = 2026-05-29",
                "term = \"2m29d\"", "optiontype = \"european\"", "premiumcurrency = bd_currency#1(CNY)",
                "premiumdate = 2026-03-04", "currency = bd_currency#2(USD)", "sellcurrency = bd_currency#1(CNY)");
    }

    /** OIM-3: two legs (call buy: buy then sell), biztype, sellamount = amount x rate, and the chosen credit limit is used. */
    @Test
    public void buildsTheLegsAndUsesCredit() {
        imported().shows(
                "direct_bs[0] = \"buy\"", "direct_bs[1] = \"sell\"", "biztype = \"buy\"", "amount_bs[1] = 7200",
                "sellamount = 7200", "imported tm_forex_options",
                "cfm_creditlimituse#*.creditlimit = [70]", "cfm_creditlimituse#*.amount = [1000]");
    }
}
