package kd.tmc.tm.formplugin.warn.plugin;

import org.junit.Test;

import kd.tmc.tm.formplugin.Scenario;

public class TradePositionWarnPluginTest {

    private static Scenario run(String scenario) {
        return Scenario.run("examples/data.json", "warn/data.json", "warn/" + scenario);
    }

    /** WCF-1: the saved condition fills the fields and restores the grid over tm_forex. */
    @Test
    public void restoresTheSavedCondition() {
        run("condition.json").shows(
                "filtergridap offers \"tm_forex [protecttype.number, protecttype.name, org.number, org.name, currency.number, currency.name]\"",
                "amount = 100", "dimension = \"org\"", "currency = bd_currency#2(USD)", "fxquote = md_forexquote#10(FQ01)",
                "filtergridap condition \"[org.number = [ORG02]]\"");
    }

    /** WCF-2: the condition saves amount, dimension, currency, fxquote and the grid's JSON. */
    @Test
    public void savesTheCondition() {
        run("condition.json").shows("condition saved {\"amount\":200,"
                + "\"filtergridap\":\"{\\\"filterRow\\\":[{\\\"compareType\\\":\\\"=\\\",\\\"fieldName\\\":\\\"org.number\\\",\\\"value\\\":[\\\"ORG02\\\"]}]}\","
                + "\"currency\":{\"id\":2,\"number\":\"USD\",\"name\":\"美元\"},\"fxquote\":{\"id\":10,\"number\":\"FQ01\",\"name\":\"中间价报价\"},"
                + "\"dimension\":\"org\"}");
    }

    /** WCF-2 check: the first empty field of currency, amount, dimension and fxquote is named. */
    @Test
    public void refusesAnIncompleteCondition() {
        run("condition_refused.json").shows(
                "condition refused: 折算币别不能为空。", "condition refused: 判断金额不能为空。",
                "condition refused: 统计维度不能为空。", "condition refused: 外汇报价不能为空。", "condition saved");
    }

    /** WCF-3: the grid's product-type lookup lists the four forex products only; other lookups are left alone. */
    @Test
    public void limitsProductTypesToForex() {
        run("condition.json").shows("lookup on protecttype.name lists [FOREXSPOT, FOREXFORWARD, FOREXSWAPS, FOREXOPTION]",
                "lookup on currency.number lists [CNY, USD, EUR, HKD]");
    }
}
