package kd.tmc.tm.formplugin.rate;

import org.junit.Test;

import kd.tmc.tm.formplugin.Scenario;

public class RateSwapsEditTest {

    private static Scenario run(String file) {
        return Scenario.run("examples/data.json", "rate/swap_data.json", "rate/" + file);
    }

    /** SWP-1: start date from bizdate and working days, end date and term from each other, adjusted end date, value dates. */
    @Test
    public void buildsTheDateSchedule() {
        run("schedule.json").shows(
                "> open", "startdate min date 2026-03-02", "startdate = 2026-03-04", "valuedate = 2026-03-04", "recvaluedate = 2026-03-04",
                "\"term\",\"value\":\"1y\"}", "enddate = 2027-03-04", "adjustedenddate = 2027-03-04",
                "\"startdate\",\"value\":\"2026-03-06\"}", "settledelay = 3", "enddate min date 2026-03-06", "enddate = 2027-03-06",
                "adjustedenddate = 2027-03-08", "valuedate = 2026-03-06",
                "\"enddate\",\"value\":\"2027-01-20\"}", "term = \"10m14d\"",
                "\"bizdate\",\"value\":\"2026-03-03\"}", "startdate = 2026-03-09", "enddate = 2027-01-23", "adjustedenddate = 2027-01-25",
                "\"calendartype\",\"value\":\"workingplan\"}", "payworkcalendar = []");
    }

    /** SWP-1/SWP-5 checks: a term off the pay frequency is tipped, a malformed term cleared, a fifth working plan reverted. */
    @Test
    public void refusesAWrongTermOrTooManyCalendars() {
        run("schedule_wrong.json").shows(
                "payfrequency = \"5m\"\n  tip: 该互换交易存在前端付息残段。",
                "term = \"1x\"", "term = \"\"",
                "payworkingplan = [50, 51, 50, 51, 50]\n  payworkingplan = [50, 51]\n  tip: 所选日历数量应小于或等于4个。",
                "recworkingplan = []\n  tip: 所选日历数量应小于或等于4个。",
                "> print", "enddate = 2027-03-04");
    }

    /** SWP-2: a rate swap shares its currency, markets are listed by currency and re-picked from the price rule, a type change clears the legs. */
    @Test
    public void pairsTheLegsCurrenciesAndMarkets() {
        run("legs.json").shows(
                "currency = bd_currency#2(USD)\n  reccurrency = bd_currency#2(USD)",
                "lookup on market lists [NY, LDN]",
                "pricerule = md_pricerule#22(PR03)\n  market = tbd_market#42(LDN)\n>",
                "rateswaptype = \"currency\"\n  currency = null\n  market = null\n  reccurrency = null\n  recmarket = null\n  amount = 0");
    }

    /** SWP-3: mirrored amounts of a rate swap; exchange amounts, their signs and the nominal rate of a currency swap. */
    @Test
    public void derivesTheExchangeAmounts() {
        run("amounts.json").shows(
                "recamount = 500\n  amount = 500\n>",
                "amount = 1000\n  recamount = 1000\n  bizrestamt = 1000",
                "amount = 700\n  initexamount = 700\n  endexamount = -700\n  bizrestamt = 700",
                "recamount = 100\n  recinitexamount = -100\n  recendexamount = 100\n  nominalrate = 7",
                "initexamount = -500\n  initexamount = 500", "recinitexamount = 300\n  recinitexamount = -300");
    }

    /** SWP-4: rec/pay, rec/base and pay/base rates from the price rule's quotes; the base rates hide when a leg is the base currency. */
    @Test
    public void quotesTheCurrentRates() {
        run("rates.json").shows(
                "currency = bd_currency#2(USD)\n  currentrate3 = 0.1398601399",
                "reccurrency = bd_currency#3(EUR)\n  currentrate1 = 1.082\n  currentrate2 = 7.82",
                "reccurrency = bd_currency#1(CNY)\n  currentrate2 visible false\n  currentrate3 visible false\n  currentrate1 = 0.1398601399");
    }

    /** SWP-2/SWP-4 checks: without a price rule the rates are not quoted; the same currency on both legs clears the changed leg. */
    @Test
    public void refusesTheSameCurrencyAndTipsAMissingPriceRule() {
        run("currency_wrong.json").shows(
                "currency = bd_currency#2(USD)\n  tip: 请选择定价规则，否则无法计算当前汇率。",
                "reccurrency = bd_currency#2(USD)\n  reccurrency = null",
                "> print", "currency = bd_currency#2(USD)", "reccurrency = null");
    }

    /** SWP-5: payment in stages enables the stub; the stub type shows and requires its date and rate; value dates bound the pickers. */
    @Test
    public void setsThePaymentScheduleAndStub() {
        run("stub.json").shows(
                "stub enable false", "recpayfrequency visible false",
                "stub = true\n  stubtype visible true",
                "stubtype = \"front\"\n  firstpaycopdate visible true\n  firstreferrate visible true\n  firstreferrate visible false\n"
                        + "  firstpaycopdate must input true\n  firstreferrate must input true",
                "stubtype = \"end\"", "penupaycopdate must input true",
                "paytype = \"once\"\n  stub = false", "stub enable false\n  payfrequency visible false",
                "recpaytype = \"pay_stages\"\n  recstub enable true\n  recpayfrequency visible true",
                "recstubtype = \"front\"\n  recfirstpaycopdate visible true\n  recfirstreferrate visible true\n  recfirstpaycopdate must input true",
                "recvaluedate = 2026-03-10\n  recbeforeinitdate max date 2026-03-10\n  recfirstpaycopdate min date 2026-03-11");
    }

    /** SWP-6: first confirm date of a floating leg, reference-rate fixing plus margin, recalculation on the schedule tab, "delay" clears. */
    @Test
    public void fixesTheFirstFloatingRate() {
        run("fixing.json").shows(
                "field tip on fixedrate: null\n  fixedrate = 2.5", "rateresetfreq = 3",
                "firstreferrate = md_referrate#70(SHIBOR3M)\n  penureferrate = md_referrate#70(SHIBOR3M)",
                "paydatetype = \"forward\"\n  rateresettype = \"forward\"",
                "ratetype = \"float\"\n  firstfixeddate = 2026-02-27",
                "ratequotafreq = \"Day\"\n  firstfixedrate = 2.8",
                "\"tab\":\"tabpageap\"", "firstfixeddate = 2026-02-27",
                "valuedate = 2026-03-10\n  firstfixeddate = 2026-03-09",
                "ratequotafreq = \"Month\"\n  firstfixedrate = 0",
                "rateresettype = \"delay\"\n  firstfixeddate = null",
                "> print", "rateresettype = \"delay\"");
    }

    /** SWP-6 checks: a fixed rate not above zero (or below zero when the parameter allows zero) and a reset frequency out of 1-12 are refused. */
    @Test
    public void refusesWrongFixedRatesAndResetFrequencies() {
        run("fixing_wrong.json").shows(
                "field tip on fixedrate: 输入数值要大于0。\n  the entry of fixedrate is rejected",
                "field tip on recfixedrate: 输入数值要大于0。\n  the entry of recfixedrate is rejected",
                "field tip on rateresetfreq: 请输入1-12的整数。\n  the entry of rateresetfreq is rejected",
                "field tip on recrateresetfreq: 请输入1-12的整数。\n  the entry of recrateresetfreq is rejected");
        run("fixing_zero.json").shows(
                "field tip on fixedrate: null\n>",
                "field tip on recfixedrate: 输入数值应大于或等于0。\n  the entry of recfixedrate is rejected");
    }
}
