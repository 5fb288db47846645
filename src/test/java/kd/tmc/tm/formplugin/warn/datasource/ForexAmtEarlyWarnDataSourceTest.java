package kd.tmc.tm.formplugin.warn.datasource;

import org.junit.Test;

import kd.tmc.tm.formplugin.Scenario;

public class ForexAmtEarlyWarnDataSourceTest {

    private static Scenario run(String scenario) {
        return Scenario.run("examples/data.json", "warn/data.json", "warn/" + scenario);
    }

    /** WDS-1: positive rest amounts of live forex trades, grouped by each dimension, at or above the threshold; the grid filter narrows the trades. */
    @Test
    public void findsPositionsAtOrAboveTheThreshold() {
        run("position.json").shows(
                "warning data: 2 rows", "row org=bos_org#100(ORG01) protecttype=null amount=1697.35", "row org=bos_org#101(ORG02) protecttype=null amount=366",
                "warning data: 3 rows", "(ORG01) protecttype=tbd_tradetype#1001(FOREXSPOT) amount=1000",
                "(ORG01) protecttype=tbd_tradetype#1002(FOREXFORWARD) amount=697.35", "(ORG02) protecttype=tbd_tradetype#1004(FOREXOPTION) amount=216",
                "warning data: 1 rows", "row org=null protecttype=null amount=2063.35",
                "warning data: 3 rows", "amount=1000", "amount=697.35", "amount=216\n");
        run("condition.json").shows("warning data: 1 rows", "row org=bos_org#101(ORG02) protecttype=null amount=366");
    }

    /** WDS-1 check: the missing currency and amount are named together. */
    @Test
    public void refusesAConditionWithoutCurrencyAndAmount() {
        run("missing.json").shows("exception: KDBizException: “折算币别,判断金额”不能为空。").lacks("warning data");
    }

    /** WDS-2: USD stays at 1, CNY takes 1/sell of the reversed USD/CNY quote (5000 / 7.17), EUR the buy price of EUR/USD. */
    @Test
    public void convertsIntoTheWarningCurrency() {
        run("position.json").shows("\"trade\"}", "amount=1000\n", "amount=697.3500697350069735\n", "amount=216\n");
    }

    /** WDS-2 checks: no forex quote while CNY is not the warning currency, then a pair the quote does not quote. */
    @Test
    public void refusesConversionsWithoutAQuote() {
        run("convert_refused.json").shows(
                "exception: KDBizException: “外汇报价”不能为空。",
                "condition saved", "exception: KDBizException: 货币对“EUR/CNY”在外汇报价“FQ01”中未设置报价方式，请先设置。");
    }

    /** WDS-3: the message fields are the header's protecttype, org and amount; no standard filter columns. */
    @Test
    public void offersTheMessageFields() {
        run("position.json").shows("message fields [billhead[amount, org, protecttype]], merged [billhead[amount, org, protecttype]], "
                + "standard filter columns null");
    }
}
