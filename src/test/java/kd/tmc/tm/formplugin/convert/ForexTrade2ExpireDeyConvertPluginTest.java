package kd.tmc.tm.formplugin.convert;

import org.junit.Test;

import kd.tmc.tm.formplugin.Scenario;

public class ForexTrade2ExpireDeyConvertPluginTest {

    private static Scenario push(String file) {
        return Scenario.run("examples/data.json", "convert/data.json", "convert/" + file);
    }

    /** X2E-1: amounts, currencies (by the trade's direction), record snapshot and the confirmed P&L, for a single date and a date range. */
    @Test
    public void fillsTheBillFromTheRecord() {
        push("x2e_forward.json")
                .shows("bizamt1=1000 bizamt2=1070 bizdate=2026-03-02 bizrecordid=951", "exrate_src=1.07 fq=\"EUR/USD\" isplconfirm=true",
                        "paycurrency=bd_currency#2(USD) plconfirmstatus=\"Confirmed\"", "reccurrency=bd_currency#3(EUR) restamt_src=1000",
                        "bizamt1=500 bizamt2=3525", "bizrecordid=952", "enddate_src=2026-03-10 exrate_src=7.05",
                        "paycurrency=bd_currency#2(USD)", "reccurrency=bd_currency#1(CNY)");
    }

    /** X2E-2: a USD P&L gets the CNY base quote; a CNY P&L gets nothing. */
    @Test
    public void convertsThePlIntoTheLocalCurrency() {
        push("x2e_forward.json")
                .shows("baseexrate=7.15 basefq=\"USD/CNY\"", "plcurrency=bd_currency#2(USD)",
                        "push gives tm_businessbill: basecurrency=bd_currency#1(CNY) billstatus=\"A\" bizamt1=500");
    }

    /** X2E-3: the voucher P&L of both legs; the swap's far leg swaps the sides. */
    @Test
    public void computesTheVoucherPl() {
        push("x2e_forward.json").shows("buy_local_exrate=7.7 buy_local_fq=\"EUR/CNY\"",
                "sell_local_exrate=7.15 sell_local_fq=\"USD/CNY\" show_voucher_pl_panel=true", "voucher_pl=49.5");
        push("x2e_swap.json").shows("buy_local_exrate=7.15 buy_local_fq=\"USD/CNY\"", "operate=\"expiredey_f\"",
                "sell_local_exrate=7.7 sell_local_fq=\"EUR/CNY\"", "voucher_pl=-13.75");
    }

    /** Checks: no record for today, an org without base currency, a trade without price rule. */
    @Test
    public void refusesTradesItCannotDeliver() {
        push("x2e_no_record.json").shows("exception: KDBizException: “2026-03-02”日非“FWD-903”的交割日或不在交割日区间内。");
        push("x2e_no_base.json").shows("exception: KDBizException: 请设置当前交易主体的核算组织本位币。");
        push("x2e_no_pricerule.json").shows("exception: KDBizException: 交易FWD-904未设置定价规则。");
    }
}
