package kd.tmc.tm.formplugin.convert;

import org.junit.Test;

import kd.tmc.tm.formplugin.Scenario;

public class BusinessBillConvertPluginTest {

    private static Scenario push(int apply) {
        return Scenario.run("examples/data.json", "convert/data.json", "convert/bbc_" + apply + ".json");
    }

    /** BBC-1: an unchanged card passes; a changed defer, early or other card is refused. */
    @Test
    public void refusesChangedCards() {
        push(941).shows("push gives tm_businessbill:");
        push(943).shows("exception: KDBizException: 选择的展期单已发生变更，请重新编辑生命周期申请单。");
        push(944).shows("exception: KDBizException: 选择的提前单已发生变更，请重新编辑生命周期申请单。");
        push(945).shows("exception: KDBizException: 该交易单已发生变更，请重新编辑生命周期申请单。");
    }

    /** BBC-2: swap far leg suffix, default P&L currency and remaining amounts, on each bill of a push of two. */
    @Test
    public void setsOperateCurrencyAndRest() {
        push(941).shows("plcurrency=bd_currency#2(USD)", "restamt1=600 restamt2=642");
        push(942).shows("operate=\"expiredey_f\"");
        Scenario.run("examples/data.json", "convert/data.json", "convert/bbc_941_942.json")
                .shows("restamt1=600 restamt2=642", "operate=\"expiredey_f\"", "plconfirmstatus=\"None\"");
    }

    /** Checks of BBC-2: record gone, amount above the undelivered amount. */
    @Test
    public void refusesGoneRecordOrTooMuch() {
        push(946).shows("exception: KDBizException: 该交易单已发生变更，请重新编辑生命周期申请单。");
        push(947).shows("exception: KDBizException: 该交易单对应的生命周期选择框下的未交割金额小于申请的金额，请重新选择数据。");
    }

    /** BBC-3: base currency and voucher P&L of a cross trade; none with a CNY leg. */
    @Test
    public void setsBaseCurrencyAndVoucherPl() {
        push(941).shows("basecurrency=bd_currency#1(CNY)", "buy_local_exrate=7.7 buy_local_fq=\"EUR/CNY\"",
                "sell_local_exrate=7.15 sell_local_fq=\"USD/CNY\" show_voucher_pl_panel=true", "voucher_pl=19.8");
        push(940).shows("basecurrency=bd_currency#1(CNY)").lacks("voucher_pl");
    }

    /** Checks of BBC-3: org without base currency, trade without price rule. */
    @Test
    public void refusesMissingBaseOrPriceRule() {
        push(948).shows("exception: KDBizException: 请设置当前交易主体的核算组织本位币。");
        push(949).shows("exception: KDBizException: 交易FWD-904未设置定价规则。");
    }

    /** BBC-4: Confirmed, None (swap expiry without P&L) and ToBeConfirmed; plamt rounded. */
    @Test
    public void setsConfirmStatusAndRounding() {
        push(941).shows("plamt=12.35 plconfirmstatus=\"Confirmed\"");
        push(942).shows("plconfirmstatus=\"None\"");
        push(940).shows("plamt=5.56 plconfirmstatus=\"ToBeConfirmed\"");
    }
}
